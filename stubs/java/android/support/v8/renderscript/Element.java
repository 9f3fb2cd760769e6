// Stand-in for android.support.v8.renderscript.Element (see RenderScript.java): the cell type of an
// Allocation. Every Allocation here holds 32-bit ARGB pixels, so this carries no data.
package android.support.v8.renderscript;

public class Element {
}
