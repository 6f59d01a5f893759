/*
 * Measures the reachability and round-trip time of one device by running the system ping through
 * bash, one attempt per loop pass. ping builds a shell loop and reads its output line by line.
 * processLine counts replies and failures, and ping then derives the loss rate and mean RTT and
 * ends the child process. The counters are never reset, so a second run on the same instance adds
 * to the first.
 */
package com.jaltatia.hipap.server.backend.feature;

import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.db.model.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ping implements Runnable {

    Logger logger = LoggerFactory.getLogger(Ping.class);

    private boolean isCompleted = false;

    /**
     * processLine stops counting after two blank lines and, after each blank line, ignores the
     * line that follows it.
     */
    private int emptyLineCount = 0;
    private boolean skipNextLine = false;

    private int sentNum = 0;
    private int receivedNum = 0;
    private double rttTotal = 0.0;

    private double lossRate;

    private double rtt;

    private Device device;

    private int count;

    private int timeout;

    public Ping(Device d, int count, int timeout) {
        device = d;
        this.count = count;
        this.timeout = timeout;
    }

    Process process = null;

    BufferedReader bufReader = null;

    String charset = "UTF-8";

    public boolean ping() {
        // A zh user language switches output decoding to GBK; otherwise UTF-8 is used.
        if ("zh".equalsIgnoreCase(System.getProperty("user.language"))) {
            charset = "GBK";
        }
        try {
            String cmd = this.buildCmd();
            String bash = "/bin/bash";
            String parameter = "-c";
            String[] execCommand = {bash, parameter, cmd};
            // Runtime.getRuntime()返回当前应用程序的Runtime对象
            // exec(String[] cmdArray):执行命令数组
            process = Runtime.getRuntime().exec(execCommand);
            /**
             * getInputStream():获取子进程的输入流
             * InputStreamReader打开输入流准备读取
             * BufferedReader缓冲将信息流读入一个buffer里面
             */
            bufReader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset));
            String line = null;
            // 逐行处理ping命令的返回结果
            while ((line = bufReader.readLine()) != null) {
                this.processLine(line);
            }

            // Loss is an integer percentage. 4 sent and 3 received gives (1*100)/4 = 25, and 3
            // sent with 2 received gives 33, not 33.3. With nothing sent, the loss is 0.
            lossRate = this.getSentNum() == 0 ? 0 : ((this.getSentNum() - this.getReceivedNum()) * 100)
                    / this.getSentNum();
            // Mean RTT is taken over replies only: 3 replies totalling 1.5 ms give 0.5.
            rtt = this.getReceivedNum() == 0 ? 0 : rttTotal / (double) this.getReceivedNum();
            ThreadUtil.sleep(1000);
        } catch (IOException e) {
            e.printStackTrace();
            // The device could not be probed, so it counts as unreachable.
            lossRate = 100;
        }
        //标记完成并结束子进程
        isCompleted = true;
        // Runs on success and after an IOException alike, so the process is destroyed and the
        // reader closed either way; the method returns true in both cases.
        this.stopPing();
        return true;
    }

    // one single ping per iteration, printing the reply line or "Failed"
    private String buildCmd() {
        String preamble = "for i in `seq 1 " + count + "`; do ";
        String cmd = "ping " + shellQuote(this.getIp());
        cmd += " -W" + timeout + " -c 1";
        // sed prints reply lines starting with 64 bytes and replaces a line containing 0 received
        // with the word Failed.
        String postamble = " | sed -n '/^64 bytes/p;/0 received/s/.*/Failed/p'; done";
        return preamble + cmd + postamble;
    }

    // wrap the value in single quotes so the shell treats it as one literal word
    private static String shellQuote(String value) {
        // An embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b
        // becomes 'a'\''b'. A null value becomes the word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private void processLine(String line) {
        if (skipNextLine) {
            skipNextLine = false;
            return;
        }

        if (emptyLineCount == 2) {
            return;
        }

        if (line.length() == 0) {
            ++emptyLineCount;
            skipNextLine = true;
            return;
        }

        // Group 2 is the number after the last = or < before ms, so time=0.512 ms adds 0.512 to
        // the total. Any other line, such as Failed, counts as sent but not received.
        String regex = "^.+(<|=)(\\d+\\.?\\d*) ms";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            double ms = Double.parseDouble(matcher.group(2));
            rttTotal += ms;
            ++sentNum;
            ++receivedNum;
        } else {
            ++sentNum;
        }
    }

    public String getIp() {
        return device.getIpAddress();
    }

    public void setIp(String ip) {
        device.setIpAddress(ip);
    }

    public void stopPing() {
        //结束子进程
        if (process != null) {
            process.destroy();
        }
        if (bufReader != null) {
            try {
                bufReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void run() {
        ping();
    }

    public static void main(String[] args) {
    }

    public int getSentNum() {
        return sentNum;
    }

    public int getReceivedNum() {
        return receivedNum;
    }

    public double getLossRate() {
        return lossRate;
    }

    /**
     * Rounds to at most three decimals, so 0.51234 gives 0.512.
     */
    public String getRtt() {
        return new DecimalFormat("#.###").format(rtt);
    }

}
