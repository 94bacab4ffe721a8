/*
 * Sends monitoring text as UTF-8 datagrams to port 4444 on the loopback address. Whether to send
 * is decided once, on the first call, and cached in udpFlag; the socket is created lazily and
 * reused by later calls. Creation and send failures are only logged, never thrown.
 */
package com.lenovo.lsf.push.reg;

import android.content.Context;

import com.lenovo.lsf.push.log.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 通过本地UDP发送监控消息
 * 
 * 
 */
public final class UdpUtil {

	private static DatagramSocket udpSocket = null;
	/**
	 * -1 means not yet decided, 1 send, 0 skip; once set to 0 or 1 it is not rechecked, so a later
	 * LSF start does not enable sending in this process.
	 */
	private static int udpFlag = -1;

	public static void sendUdpMessage(Context context, String message) {
		if (udpFlag < 0) {
			if (AppUtils.isDataApp(context.getPackageName())
					&& PushUtil.isLsfStarted(context)) {
				udpFlag = 1;
			} else {
				udpFlag = 0;
			}
		}
		if (udpFlag == 1) {
			if (udpSocket == null) {
				try {
					// Created unbound; the first send binds it to an ephemeral local port.
					udpSocket = new DatagramSocket(null);
					udpSocket.setReuseAddress(true);
				} catch (RuntimeException e) {
					LogUtils.error(context, "UdpUtil",
							"creatUdpServer failed:" + e);
					// Left null so the next call tries to create the socket again.
					udpSocket = null;
				} catch (IOException e) {
					LogUtils.error(context, "UdpUtil",
							"creatUdpServer failed:" + e);
					udpSocket = null;
				}
			}
			if (udpSocket != null) {
				try {
					LogUtils.verbose(context, "UdpUtil", "send:" + message);
					byte[] data = message.getBytes("UTF8");
					InetAddress serverAddr = InetAddress
							.getByName("127.0.0.1");
					DatagramPacket packet = new DatagramPacket(data,
							data.length, serverAddr, 4444);
					// No reply is read, so delivery is never confirmed.
					udpSocket.send(packet);
				} catch (RuntimeException e) {
					LogUtils.error(context, "UdpUtil", "send failed:" + e);
				} catch (IOException e) {
					LogUtils.error(context, "UdpUtil", "send failed:" + e);
				}
			}
		} else {
			LogUtils.verbose(context, "UdpUtil", "udpFlag = " + udpFlag);
		}
	}

}
