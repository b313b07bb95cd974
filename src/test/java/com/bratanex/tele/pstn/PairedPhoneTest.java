package com.bratanex.tele.pstn;

import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bratanex.desk.DeskDevice;
import com.bratanex.dialer.tele.TeleConfig;
import com.bratanex.tele.ICallControl;
import com.bratanex.tele.TeleService;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A phone (companion mode) bound to the desk device reaches the landline through the join
 * protocol: the device's line daemon stand-in on loopback is its registrar and line.
 */
@RunWith(RobolectricTestRunner.class)
public class PairedPhoneTest {

    private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    @Test
    public void pairedPhoneDialsThroughTheDevice() throws Exception {
        DeskDevice desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
        // this process is the phone: no device nodes here
        System.clearProperty("tele.dev.dir");
        TeleModes.forget();
        ServiceController<TeleService> controller = Robolectric.buildService(TeleService.class).create();
        try {
            ICallControl call = ICallControl.Stub.asInterface(controller.get().onBind(new Intent()));
            assertFalse(TeleConfig.isTeleAvailable());

            // binding to the device scanned from its QR code: id and address
            call.dial("ATSVRCIR2DEVICE0123456789@127.0.0.1");
            waitFor("registered", () -> call.blockNumber("online"));
            assertEquals("IR2DEVICE0123456789", TeleConfig.getDevId());
            assertTrue(call.lookupName("reg-control users-list list").startsWith("200 "));

            call.dial("pstn:13800138000");
            waitFor("talking on the device's line", () -> "TALKING".equals(desk.getState())
                    && call.getVolume() == 3);
            assertTrue(desk.getDialled(), desk.getDialled().contains("13800138000"));
            call.reset();
            waitFor("hung up", () -> "IDLE".equals(desk.getState()) && call.getVolume() <= 0);
        } finally {
            controller.destroy();
            desk.stop();
            System.clearProperty("tele.relay.host");
            TeleModes.forget();
        }
    }
}
