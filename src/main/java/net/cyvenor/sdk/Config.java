/*
 * Exposes a private environment value that has no setter, so getEnv returns 0.
 */
package net.cyvenor.sdk;

public class Config {
	private static int env = 0;
	
	/**
	 * 環境パラメーターを取得します
	 */
	public static int getEnv() {
		return env;
	}
}
