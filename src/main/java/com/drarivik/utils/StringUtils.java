package com.drarivik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class StringUtils {
	
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	/**
	 * Reads the stream to its end. A null charset reads it as UTF-8. The stream is not closed.
	 */
	public static String Inputstream2String(InputStream is, String charset) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toString(charset == null ? "UTF-8" : charset);
	}
	
	/**
	 * Strips every &lt;...&gt; tag. null stays null.
	 */
	public static String removeHtmlTag(String str){
		if (str == null) {
			return null;
		}
		return str.replaceAll("<[^>]*>", "");
	}
	
	/**
	 * length random letters and digits.
	 */
	public static String getRandomString(int length){
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}
	
	/**
	 * The string's UTF-8 bytes as lower-case hex, two digits a byte: "ab" becomes "6162".
	 */
	public static String string2Hex(String str){
		StringBuilder sb = new StringBuilder();
		for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
