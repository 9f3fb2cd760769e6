/*
 * Empty subclass that takes all of its behavior from TaskActivity.
 */
package com.qihoo.safe.test;

import com.qihoo.safe.common.task.TaskActivity;

public class TestBetterActivity extends TaskActivity {
}
