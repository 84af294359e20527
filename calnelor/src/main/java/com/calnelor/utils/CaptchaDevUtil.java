/*
 * Gets a captcha answer by hand. It shows the first image frame in a 100 by 100 Swing window, asks
 * for input through the job log, and blocks until a line is typed on standard input, then closes
 * the window and returns that line.
 */
package com.calnelor.utils;

import com.gargoylesoftware.htmlunit.html.HtmlImage;
import com.xxl.job.core.log.XxlJobLogger;

import java.awt.Image;
import java.io.IOException;
import java.util.Scanner;

import javax.imageio.ImageReader;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class CaptchaDevUtil {

    public static String getCaptcha(HtmlImage htmlImage) throws IOException {
        ImageReader imageReader = htmlImage.getImageReader();
        // Only frame index 0 is shown.
        Image captchaImage = imageReader.read(0);
        // Creating a JFrame needs a display and throws HeadlessException in a headless JVM.
        JFrame jFrame = new JFrame();
        JLabel jLabel = new JLabel();
        jLabel.setIcon(new ImageIcon(captchaImage));
        jFrame.getContentPane().add(jLabel);
        jFrame.setSize(100, 100);
        jFrame.setTitle("验证码");
        jFrame.setVisible(true);
        Scanner sc = new Scanner(System.in);
        XxlJobLogger.log("请输入验证码：");
        // Blocks the calling thread until a full line arrives on System.in.
        String captcha = sc.nextLine();
        jFrame.dispose();
        return captcha;
    }
}
