/*
 * Background thread that pushes a session's listeners to NetworkManager for one device. It copies
 * every listener whose type is not 1, clears the device's records, then syncs the copied list for
 * that device.
 */
package com.evrebex.liblink.message2;

import com.evrebex.liblink.network.NetworkManager;
import com.evrebex.liblink.model.NetworkListener;

import java.util.ArrayList;

/***
 * 同步会话监听
 */
class SyncThread extends Thread
{
    final Session session;  // 会话
    final String deviceId;  // 设备ID
    /***
     * 构造器
     * @param session    会话
     * @param deviceId   设备ID
     */
    SyncThread(Session session, String deviceId) {
        super();
        this.session = session;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // Type-1 listeners are left out of the list sent for the device.
        ArrayList<NetworkListener> result = new ArrayList<NetworkListener>();
        for(NetworkListener item : session.networkListeners){
            // 如果监听器类型不为1
            if(1 != item.type){
                result.add(item);
            }
        }
        // 清空指定设备ID的记录
        NetworkManager.getInstance().clearDevice(deviceId);
        // 更新该设备上的监听器
        NetworkManager.getInstance().syncListeners(result, deviceId);
        // The thread was built without a Runnable, so Thread.run does nothing here.
        super.run();
    }
}
