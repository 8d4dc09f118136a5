/*
 * Runs the file named by the calls property as a script of plugin calls against a started app,
 * then reports what the two printers received. Both printers are set up before AppHarness is
 * built, as every test here does, so the app finds them when it starts. Each non-blank line goes
 * through AppHarness.call and its reply is printed. After app.stop, every P2 page is written out
 * as a black-and-white PNG, and every receipt line is printed.
 */
package com.fentatec.retail;

import com.syrovia.stubs.P2Job;
import com.syrovia.stubs.P2Printer;
import com.syrovia.stubs.ReceiptPrinter;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * The app's start: scripts/start.sh FILE runs this with -Dcalls=FILE. MainActivity comes up with
 * Bluetooth on and the printer stand-ins paired and in range; each line of FILE is one plugin call,
 * posted through Capacitor's bridge, and its reply is printed on one line. What the P2 printed is
 * saved as target/p2-N.png, and what the receipt printer printed is listed after the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The address the ReceiptPrinter answers on; a call naming another classic address gets an
     * unknown-printer reply.
     */
    static final String RECEIPT_PRINTER = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        // Path.of throws NullPointerException when the calls property is not set, so the run fails
        // before anything starts.
        Path calls = Path.of(System.getProperty("calls"));
        P2Printer p2 = P2Printer.install();
        ReceiptPrinter receiptPrinter = new ReceiptPrinter(RECEIPT_PRINTER);
        AppHarness app = new AppHarness();
        for (String line : Files.readAllLines(calls, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            try {
                System.out.println(app.call(line));
            } catch (JSONException e) {
                System.out.println("not a call, a JSON object is expected: " + line);
            }
        }
        app.stop();
        for (int i = 0; i < p2.job.pages.size(); i++) {
            P2Job.Page page = p2.job.pages.get(i);
            // TYPE_BYTE_BINARY holds one bit per pixel, so setRGB stores each dot as pure black or
            // pure white.
            BufferedImage image = new BufferedImage(page.width, page.height, BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < page.height; y++) {
                for (int x = 0; x < page.width; x++) image.setRGB(x, y, page.isBlack(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
            // Pages are numbered from 1 in list order, so the second page is written to
            // target/p2-2.png.
            File png = new File("target", "p2-" + (i + 1) + ".png");
            ImageIO.write(image, "png", png);
            System.out.println("# " + P2Printer.NAME + " printed " + page.width + "x" + page.height
                    + " dots, copies " + page.copies + ", gap type " + page.gapType + ": " + png);
        }
        for (String printed : receiptPrinter.lines) System.out.println("# RP-58 printed " + printed);
    }
}
