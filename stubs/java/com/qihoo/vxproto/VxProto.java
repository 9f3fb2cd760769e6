package com.qihoo.vxproto;

/**
 * Stand-in for the VxProto JNI wrapper (native library libvxproto-1.0.1.so, which is not
 * available on this host). It frames request and response bodies for the crash collector; here
 * cipher 0 (no cipher) passes the data through unchanged, and any other cipher is refused with its
 * number as the error code. Only the members the app calls.
 */
public class VxProto {
    private int cipher;

    /**
     * The native library writes the version into its frame header; pass-through has no header.
     */
    public void setVersion(String version) {
    }

    public void setCipher(int cipher, byte[] key, byte[] iv) {
        this.cipher = cipher;
    }

    public byte[] pack(byte[] data, int[] error) {
        return pass(data, error);
    }

    public byte[] unpack(byte[] data, int[] error) {
        return pass(data, error);
    }

    private byte[] pass(byte[] data, int[] error) {
        if (cipher != 0) {
            error[0] = cipher;
            return null;
        }
        error[0] = 0;
        return data.clone();
    }

    public void release() {
    }
}
