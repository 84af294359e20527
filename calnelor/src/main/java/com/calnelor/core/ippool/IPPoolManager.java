/*
 * Keeps an in-memory binding of accounts to IP addresses, backed by four collections: the free
 * pool, each account's IP history, the accounts on each IP and each account's current IP. getIP
 * returns an existing binding; failing that, it takes a free IP with no accounts, then shares the
 * account's most-used IP that is out of the pool, and finally shares a random bound IP. releaseIP
 * and removeIP undo bindings and must keep the four collections consistent. The single instance is
 * created by the first getInstance call that passes a set, and later sets are ignored.
 */
package com.calnelor.core.ippool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

public class IPPoolManager {

    // 单例实例
    private static volatile IPPoolManager instance;

    // 存储所有可用的IP地址
    private Set<String> availableIPs;
    // 存储每个账号使用过的IP及其次数
    private Map<String, Map<String, Integer>> accountToIPUsage;
    // 存储每个IP当前使用的账号
    private Map<String, Set<String>> ipToAccounts;
    // 存储每个账号当前绑定的IP
    private Map<String, String> accountToCurrentIP;

    /**
     * Copies the given IPs, so later changes to the caller's set do not reach the pool.
     */
    private IPPoolManager(Set<String> initialIPs) {
        this.availableIPs = new HashSet<>();
        this.availableIPs.addAll(initialIPs);
        this.accountToIPUsage = new HashMap<>();
        this.ipToAccounts = new HashMap<>();
        this.accountToCurrentIP = new HashMap<>();
    }

    // 单例获取实例方法
    public static IPPoolManager getInstance(Set<String> initialIPs) {
        // Double-checked creation. The volatile field lets other threads see the finished
        // instance.
        if (instance == null) {
            synchronized (IPPoolManager.class) {
                if (instance == null) {
                    instance = new IPPoolManager(initialIPs);
                }
            }
        }
        return instance;
    }

    public static IPPoolManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("IPPoolManager has not been initialized. Call getInstance(Set<String>) first.");
        }
        return instance;
    }

    // 为指定账号获取一个IP地址
    public String getIP(String account) {
        // 如果账号当前已经绑定了IP，则返回该IP
        if (accountToCurrentIP.containsKey(account)) {
            return accountToCurrentIP.get(account);
        }

        // 否则尝试为该账号分配一个新的IP
        return allocateIP(account);
    }

    // 为指定账号分配一个新的IP地址
    private String allocateIP(String account) {
        // 遍历所有可用的IP地址
        for (String ip : availableIPs) {
            // 如果当前IP未被任何账号使用，则将其分配给该账号
            if (!ipToAccounts.containsKey(ip) || ipToAccounts.get(ip).isEmpty()) {
                // Removing during the loop is harmless only because the method returns at once,
                // before the iterator moves on.
                availableIPs.remove(ip);
                // History records the IP with count 1. The reuse paths below share an IP without
                // changing counts.
                accountToIPUsage.computeIfAbsent(account, k -> new HashMap<>()).put(ip, 1);
                ipToAccounts.computeIfAbsent(ip, k -> new HashSet<>()).add(account);
                accountToCurrentIP.put(account, ip);
                return ip;
            }
        }

        // 如果没有可用的IP地址，则从已使用过的IP中选择一个次数最多的IP
        return reuseIP(account);
    }

    // 复用某个IP
    private String reuseIP(String account) {
        // 找到该账号已经使用过的IP
        Map<String, Integer> ipUsage = accountToIPUsage.getOrDefault(account, new HashMap<>());

        // 选择使用次数最多且当前已被占用的IP
        Optional<String> mostUsedIP = ipUsage.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue() - e1.getValue())
                .map(Map.Entry::getKey)
                .filter(ip -> !availableIPs.contains(ip))
                .findFirst();

        // The chosen IP stays shared: the account is added beside those already on it, and the IP
        // stays out of the pool.
        if (mostUsedIP.isPresent()) {
            String ip = mostUsedIP.get();
            ipToAccounts.computeIfAbsent(ip, k -> new HashSet<>()).add(account);
            accountToCurrentIP.put(account, ip);
            return ip;
        }

        // 如果该账号未使用过IP，则从全局已使用的IP中随机选择一个已被占用的IP
        return randomReuseIP(account);
    }

    // 随机复用一个IP
    private String randomReuseIP(String account) {
        // Holds IPs currently bound to at least one account, since releaseIP drops an IP's entry
        // once its last account leaves.
        List<String> usedIPs = new ArrayList<>(ipToAccounts.keySet());
        if (usedIPs.isEmpty()) {
            // Reached, for example, when the pool started empty and no account has been bound yet.
            throw new RuntimeException("No IPs available for reuse.");
        }

        // 随机选择一个已被使用过的IP
        String randomIP = usedIPs.get(new Random().nextInt(usedIPs.size()));
        ipToAccounts.computeIfAbsent(randomIP, k -> new HashSet<>()).add(account);
        accountToCurrentIP.put(account, randomIP);
        return randomIP;
    }

    // 删除IP
    public void removeIP(String ip) {
        // Accounts unbound here get a fresh allocation on their next getIP call.
        availableIPs.remove(ip);
        // 删除的IP也从各账号的使用记录中去掉，否则复用时会再次分出
        accountToIPUsage.values().forEach(usage -> usage.remove(ip));
        // 已分配的IP不在可用池中，仍需解除其与账号的绑定
        if (ipToAccounts.containsKey(ip)) {
            Set<String> accounts = ipToAccounts.remove(ip);
            for (String account : accounts) {
                if (ip.equals(accountToCurrentIP.get(account))) {
                    accountToCurrentIP.remove(account);
                }
            }
        }
    }

    // 增加IP
    public void addIP(String ip) {
        availableIPs.add(ip);
    }

    // 释放IP
    public void releaseIP(String account) {
        // The IP returns to the pool only when its last sharer leaves. The account's history entry
        // is kept.
        String ip = accountToCurrentIP.remove(account);
        if (ip != null && ipToAccounts.containsKey(ip)) {
            Set<String> accounts = ipToAccounts.get(ip);
            accounts.remove(account);
            if (accounts.isEmpty()) {
                ipToAccounts.remove(ip);
                availableIPs.add(ip);  // 将IP重新加入可用IP池
            }
        }
    }

    /**
     * With three IPs, account1 to account3 each get a distinct one in set iteration order.
     * account4 has no history, so it shares a random bound IP. account5 gets account3's IP only if
     * account4 was not also placed on it.
     */
    public static void main(String[] args) {
        // 初始化IP池
        Set<String> initialIPs = new HashSet<>(Arrays.asList("192.168.0.1", "192.168.0.2", "192.168.0.3"));

        // 通过单例模式获取IPPoolManager实例
        IPPoolManager ipPoolManager = IPPoolManager.getInstance(initialIPs);

        // 模拟为不同账号分配IP
        String ip1 = ipPoolManager.getIP("account1");
        System.out.println("IP for account1: " + ip1);

        String ip2 = ipPoolManager.getIP("account2");
        System.out.println("IP for account2: " + ip2);

        String ip3 = ipPoolManager.getIP("account3");
        System.out.println("IP for account3: " + ip3);

        String ip4 = ipPoolManager.getIP("account4");
        System.out.println("IP for account4: " + ip4);

        // 释放account3，重新获取IP
        ipPoolManager.releaseIP("account3");
        String ip5 = ipPoolManager.getIP("account5");
        System.out.println("IP for account5: " + ip5);
    }
}
