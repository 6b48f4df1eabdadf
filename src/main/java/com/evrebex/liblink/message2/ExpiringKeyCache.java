/*
 * Keeps a last-seen time for each string key and drops keys at least 24 hours old. The first put
 * starts a Timer that runs CacheCleanupTask after 24 hours and hourly after that, and purgeExpired
 * also runs once right then. put, remove and purgeExpired share one lock object.
 */
package com.evrebex.liblink.message2;

import com.evrebex.liblink.RemoteControlBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 过期key缓存
 */
public class ExpiringKeyCache {

    /**
     * 86,400,000 ms; a key whose age reaches this value is removed on the next purge.
     */
    private final long expiryMillis = 24 * 60 * 60 * 1000;    // 过期时间（默认24小时）
    /**
     * 3,600,000 ms between timer runs, after a first delay of expiryMillis.
     */
    private final long checkIntervalMillis = 60 * 60 * 1000;  // 清理过期数据的频率（默认1小时）
    private HashMap<String, Long> timestamps;                 // 最新连接时间记录
    private Object lock;
    private ExpiringKeyCache()
    {
        super();
        lock = new Object();
        // One TimerTask instance is created, and a TimerTask can be scheduled only once, so put
        // must create and schedule the timer a single time.
        cleanupTask = new CacheCleanupTask(this);
        timestamps = new HashMap();
    }
    TimerTask cleanupTask;                                    // 定时清理任务
    private Timer timer;

    /***
     * 获取密钥过期缓存实例（单例模式）
     * @return
     */
    public static ExpiringKeyCache getInstance()
    {
        return ExpiringKeyCache.InstanceHolder.instance;
    }

    /***
     * 根据key存储连接时间
     * @param key
     */
    public void put(String key)
    {
        long curMillis = System.currentTimeMillis();
        synchronized (lock)
        {
            // 将key及当前时间加入记录
            timestamps.put(key, curMillis);
        }
        synchronized (lock)
        {
            // timer is never set back to null, so this branch runs only on the first put; the
            // purgeExpired call inside takes the same lock again, which Java monitors allow.
            if(null == timer)
            {
                timer = new Timer();
                // 定时清理过期数据
                timer.schedule(cleanupTask, expiryMillis, checkIntervalMillis);
                // 清理过期数据
                this.purgeExpired();
            }
        }
    }

    /***
     * 根据key删除记录
     * @param key
     */
    public void remove(String key)
    {
        synchronized (lock)
        {
            if(timestamps.containsKey(key))
            {
                timestamps.remove(key);
            }
        }
    }

    /***
     * 指定key在不在记录中
     * @param key
     * @return
     */
    public boolean contains(String key)
    {
        return timestamps.containsKey(key);
    }

    /***
     * 获取指定key的连接时间
     * @param key
     * @return
     */
    public Long getTimestamp(String key)
    {
        // Returns the stored time only while the application's low-server-version flag is set;
        // otherwise, or for an unknown key, the result is 0.
        Long ts = timestamps.get(key);
        // 连接时间有效 且 是低版本
        if(ts != null && RemoteControlBaseApplication.sIsLowServerVersion)
        {
            return ts;
        }
        return 0L;
    }

    /***
     * 清理过期缓存
     */
    public void purgeExpired()
    {
        // Keys are collected first and removed afterwards, because removing from the map inside
        // this loop would throw ConcurrentModificationException. The lock keeps put and remove out
        // of the map meanwhile.
        synchronized (lock)
        {
            Iterator<Map.Entry<String, Long>> iter = timestamps.entrySet().iterator();
            long curTime = System.currentTimeMillis();
            ArrayList<String> toRemove = new ArrayList();
            while(iter.hasNext())
            {
                Map.Entry<String, Long> item = iter.next();
                String key = item.getKey();
                // Example: a time stored 25 hours ago gives diff 90,000,000, which is at least
                // 86,400,000, so the key is removed.
                long diff = curTime - (item.getValue());
                if(diff >= expiryMillis)
                {
                    toRemove.add(key);
                }
            }

            // 将列表中的key对应的数据删除
            for(String key: toRemove)
            {
                timestamps.remove(key);
            }
        }
    }

    /***
     * 单例模式的持有者
     */
    private static class InstanceHolder{
        /**
         * Built when InstanceHolder is first touched by getInstance, under the JVM's one-time
         * class initialization.
         */
        private static final ExpiringKeyCache instance = new ExpiringKeyCache();
    }
}
