/*
 * Builds the text to be signed from a raw map by sorting its keys with a TreeMap and joining the
 * non-null values.
 */
package cn.com.talrevex.tool.sn;

import java.util.Map;
import java.util.TreeMap;

/**
 * 待签名串：按 key 的 ASCII 码升序拼成 k1=v1&k2=v2，null 值跳过
 */
public class Permutation {

	private Permutation() {
	}

	/**
	 * @param charset 签名原文的字符集，由签名方在取字节时使用，拼串不受其影响
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String sort(Map map, String charset) {
		StringBuilder sb = new StringBuilder();
		// The raw TreeMap sorts by the keys' natural order, so keys must be mutually comparable;
		// for String keys {b=2, A=1, c=null} gives A=1&b=2.
		for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) new TreeMap(map)).entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
