/*
 * Runs RPA jobs end to end, the way the scheduler's admin does. The whole Spring application
 * starts with its job executor on a free port, and each test POSTs a trigger to /run, then polls
 * the job's log file until the job has ended. The static block creates a temp work folder, starts
 * a loopback portal serving portal/login.html, and launches the OSS and DingTalk stubs as separate
 * java processes. settings points the application at all of these. The tests check the collected
 * files, the stored OSS objects, the task on the Redis queue, the notices file and that the
 * collect lock ends released.
 */
package com.calnelor.example;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.calnelor.DcsApplication;
import com.calnelor.lock.redisson.RedissonLock;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An RPA collection job as the scheduler's admin runs it: POST /run to the executor of the running service, with the real Redis
 * (127.0.0.1:6379), Chromium, the portal page and the OSS and DingTalk stand-ins of stubs/ on loopback.
 */
@SpringBootTest(classes = DcsApplication.class)
class DemoRpaJobHandlerTest {

    private static final String TOKEN = "test-token";
    /**
     * A random queue name per run, so poll only sees tasks queued by this run.
     */
    private static final String QUEUE = "dcs:resolve:test:" + UUID.randomUUID();
    /**
     * The collect lock of the demo account's ORDER job. The RECEIPT job's key ends in -receipt
     * instead, as the failing test shows.
     */
    private static final String LOCK_KEY = "dcs:collect:lock:demo-demo-mart-demo-order";
    private static final Path WORK;
    /**
     * Ports are picked while the class loads, because settings must hand them to Spring before the
     * context starts.
     */
    private static final int EXECUTOR_PORT = freePort();
    private static final int OSS_PORT = freePort();
    private static final int WEBHOOK_PORT = freePort();
    private static final HttpServer PORTAL;
    private static final List<Process> STUBS;
    /**
     * Gives each trigger its own id, since the job log file is named after it.
     */
    private static final AtomicInteger LOG_ID = new AtomicInteger(1);

    static {
        try {
            WORK = Files.createTempDirectory("dcs-c1");
            // Port 0 binds any free port; param reads back the one actually bound.
            PORTAL = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every path gets the same page, read from portal/login.html relative to the working
            // directory on each request.
            PORTAL.createContext("/", exchange -> {
                byte[] page = Files.readAllBytes(Path.of("portal/login.html"));
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            PORTAL.start();
            // stub returns only once its port accepts connections, so both stubs are listening
            // before Spring starts.
            STUBS = List.of(stub("OssStub", OSS_PORT, WORK.resolve("oss")),
                    stub("DingTalkStub", WEBHOOK_PORT, WORK.resolve("dingtalk.log")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private RedissonLock redissonLock;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("xxl.job.executor.port", () -> EXECUTOR_PORT);
        registry.add("xxl.job.accessToken", () -> TOKEN);
        registry.add("xxl.job.executor.logpath", () -> WORK.resolve("joblog").toString());
        registry.add("dcs.file-root-path", () -> WORK.resolve("root").toString());
        // The private queue, so the resolve task of the good run can be polled directly.
        registry.add("dcs.resolve.queue", () -> QUEUE);
        registry.add("dcs.oss.endpoint", () -> "http://127.0.0.1:" + OSS_PORT);
        registry.add("dcs.notice.dingtalk-webhook", () -> "http://127.0.0.1:" + WEBHOOK_PORT + "/robot/send?access_token=t");
    }

    @AfterAll
    static void stop() {
        PORTAL.stop(0);
        STUBS.forEach(Process::destroy);
    }

    @Test
    void aGoodAccountIsCollectedUploadedAndItsResolveTaskQueued() throws Exception {
        Path local = WORK.resolve("good");
        String log = run("demoRpaJobHandler", param("good", local));
        // The job log reports the handler's result as code=200 or code=500.
        assertTrue(log.contains("code=200"), log);

        List<Path> collected = files(local);
        // One file means the staged file was renamed and no temporary copy was left behind.
        assertEquals(1, collected.size(), "the staged file was renamed: " + collected);
        String name = collected.get(0).getFileName().toString();
        // OssStub stores PUT /bucket/key under its folder, so this is the object uploaded to
        // bucket dcs-raw.
        Path object = WORK.resolve("oss/dcs-raw/demo/demo-mart/demo/order/" + name);
        // The greeting shows the page was saved after a successful login.
        assertTrue(Files.readString(object).contains("欢迎, demo"));

        // poll takes the head of the queue or gives null, so exactly this run's task is read.
        String task = redissonLock.getRedissonManager().getRedisson().<String>getQueue(QUEUE, StringCodec.INSTANCE).poll();
        assertNotNull(task);
        JSONObject json = JSON.parseObject(task);
        assertEquals("http://127.0.0.1:" + OSS_PORT + "/dcs-raw/demo/demo-mart/demo/order/" + name, json.getString("url"));
        assertEquals(collected.get(0).toString(), json.getString("filePath"));
        assertEquals("ORDER", json.getJSONObject("jobBillType").getString("billType"));
        assertFalse(redissonLock.isLock(LOCK_KEY));
    }

    @Test
    void blankParamUnknownAccountAndFailedLoginFail() throws Exception {
        // A blank parameter fails before any account is looked up.
        assertTrue(run("demoRpaJobHandler", "  ").contains("code=500"));
        String unknown = run("demoRpaJobHandler", "{\"accountId\":\"nobody\"}");
        assertTrue(unknown.contains("未获取到指定账号") && unknown.contains("code=500"), unknown);
        // Account "bad" is expected to fail at the portal's welcome check.
        String bad = run("demoRpaJobHandler", param("bad", WORK.resolve("bad")));
        assertTrue(bad.contains("登录失败") && bad.contains("code=500"), bad);
        assertFalse(redissonLock.isLock(LOCK_KEY));
        String notices = Files.readString(WORK.resolve("dingtalk.log"));
        // Both failures must also have reached the DingTalk stub as notices.
        assertTrue(notices.contains("未获取到指定账号 账号编号: nobody") && notices.contains("登录失败 账号: demo"), notices);
    }

    @Test
    void aHeldLockMeansNoCollection() throws Exception {
        // Holds the job's lock first, so the run must skip collection yet still end with code=200.
        assertTrue(redissonLock.lock(LOCK_KEY, 60));
        try {
            Path local = WORK.resolve("locked");
            String log = run("demoRpaJobHandler", param("good", local));
            assertTrue(log.contains("未获取到锁") && log.contains("code=200"), log);
            // The local folder is never created, which shows doCollect did not run.
            assertFalse(Files.exists(local));
        } finally {
            // Released in finally so a failed assertion cannot block later tests on this key.
            redissonLock.release(LOCK_KEY);
        }
    }

    @Test
    void aCollectErrorDeletesTheStagedFilesPostsANoticeAndReleasesTheLock() throws Exception {
        Path local = WORK.resolve("failing");
        String log = run("failingDemoJobHandler", param("good", local));
        assertTrue(log.contains("采集或解析失败：页面结构已变更") && log.contains("code=500"), log);
        // The staged file written before the throw has been deleted.
        assertEquals(List.of(), files(local));
        assertFalse(redissonLock.isLock("dcs:collect:lock:demo-demo-mart-demo-receipt"));
        assertTrue(Files.readString(WORK.resolve("dingtalk.log")).contains("采集或解析异常 账号: demo, 单据类型: RECEIPT"));
    }

    private String param(String accountId, Path localPath) {
        JSONObject param = new JSONObject();
        param.put("accountId", accountId);
        param.put("localPath", localPath.toString());
        // Points at the port the portal really bound.
        param.put("siteUrl", "http://127.0.0.1:" + PORTAL.getAddress().getPort() + "/login.html");
        return param.toJSONString();
    }

    /**
     * Triggers the handler through the executor and returns the job's log once it has ended.
     */
    private String run(String handler, String param) throws Exception {
        // The same number serves as jobId and logId, so the log path below can be built from it.
        int logId = LOG_ID.getAndIncrement();
        JSONObject trigger = new JSONObject();
        trigger.put("jobId", logId);
        trigger.put("executorHandler", handler);
        trigger.put("executorParams", param);
        trigger.put("executorBlockStrategy", "SERIAL_EXECUTION");
        trigger.put("logId", logId);
        trigger.put("logDateTime", System.currentTimeMillis());
        trigger.put("glueType", "BEAN");
        trigger.put("broadcastTotal", 1);
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder()
                .uri(URI.create("http://127.0.0.1:" + EXECUTOR_PORT + "/run"))
                .header("XXL-JOB-ACCESS-TOKEN", TOKEN)
                .POST(HttpRequest.BodyPublishers.ofString(trigger.toJSONString())).build(), HttpResponse.BodyHandlers.ofString());
        // The executor acknowledges at once and runs the job on its own thread, which is why the
        // log is polled.
        assertEquals("{\"code\":200}", response.body());
        Path log = WORK.resolve("joblog/" + LocalDate.now() + "/" + logId + ".log");
        // Polls up to 600 times every 100 ms, about 60 seconds. The job has ended once its log
        // holds the "ReturnT:" line.
        for (int i = 0; i < 600; i++) {
            if (Files.exists(log) && Files.readString(log).contains("ReturnT:")) {
                return Files.readString(log);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job " + logId + " did not end");
    }

    private static List<Path> files(Path dir) throws IOException {
        // A folder that was never created counts as empty.
        if (!Files.exists(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toList());
        }
    }

    private static Process stub(String name, int port, Path target) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the stub's source file with the current JDK's java in single-file mode. The path is
        // relative to the working directory, and output goes to WORK/<name>.out.
        Process process = new ProcessBuilder(java, "../stubs/" + name + ".java", String.valueOf(port), target.toString())
                .redirectErrorStream(true).redirectOutput(WORK.resolve(name + ".out").toFile()).start();
        // Tries up to 100 connections 100 ms apart, about 10 seconds, and returns as soon as one
        // succeeds.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps waiting for the port.
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw new IllegalStateException(name + " did not start");
    }

    private static int freePort() {
        // Port 0 lets the OS pick a free port; the socket is closed before the port is handed out.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
