package com.qihoo.safe.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.server.Backend;
import stub.server.CrashCollector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashLoggerTest {

    @Test
    public void crashIsSavedUploadedAndDeletedOnOkThenHeldBackForTheDay() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        AppHolder.get().context = app;
        Field field = CrashLogger.class.getDeclaredField("logDirectory");
        field.setAccessible(true);
        File dir = (File) field.get(null);

        CrashLogger.reportCrash(app, new IllegalStateException("first crash", new RuntimeException("its cause")));
        Phones.await(() -> !CrashCollector.reports().isEmpty() && dir.list().length == 0);
        assertEquals(1, CrashCollector.reports().size());
        String trace = CrashCollector.reports().get(0).getException().toStringUtf8();
        assertTrue(trace.contains("first crash") && trace.contains("its cause"));
        assertEquals(0, dir.list().length);

        // Sent today already: a single new crash stays on file.
        CrashLogger.reportCrash(app, new IllegalStateException("second crash"));
        Thread.sleep(500);
        assertEquals(1, dir.list().length);
        assertEquals(1, CrashCollector.reports().size());
    }
}
