/*
 * Runs a command through Runtime.exec and waits a bounded time for it. It logs the exit code, or
 * destroys the process on timeout, and logs failures instead of throwing them.
 */
package com.lenovo.lsf.push.reg;

import android.content.Context;

import com.lenovo.lsf.push.log.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 执行shell命令, 最多等待指定秒数
 * 
 */
public final class CommandExecutor {

	public static void execute(Context context, String command, int seconds) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			// waitFor returns false on timeout, and exitValue is read only after it returns true,
			// because exitValue throws while the process still runs.
			if (process.waitFor(seconds, TimeUnit.SECONDS)) {
				LogUtils.verbose(context, "CommandExecutor", command + " : exit="
						+ process.exitValue());
			} else {
				process.destroy();
				LogUtils.verbose(context, "CommandExecutor", command + " : timeout");
			}
		} catch (IOException e) {
			LogUtils.error(context, "CommandExecutor", command + " : " + e);
		} catch (InterruptedException e) {
			LogUtils.error(context, "CommandExecutor", command + " : " + e);
		}
	}
}
