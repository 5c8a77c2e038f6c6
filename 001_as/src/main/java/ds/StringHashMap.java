/*
 * HashMap of strings that can be filled by parsing a URL query string.
 */
package ds;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class StringHashMap extends HashMap<String, String> implements IConstants {
	private static final long serialVersionUID = 1L;

	/**
	 * Splits on & then =, decoding only values: a=1&b&c=x%20y gives a=1, b empty, c=x y. Parts
	 * with more than one = are dropped; repeated keys keep the last value.
	 */
	public static StringHashMap fromParameters(String urlParameters) throws UnsupportedEncodingException {
		StringHashMap map = new StringHashMap();
		if (urlParameters == null) {
			return map;
		}
		String[] params = urlParameters.split("&");
		for (String p : params) {
			if (!StringUtil.empty(p)) {
				String[] item = p.split("=");
				if (item.length == 2) {
					map.put(item[0], URLDecoder.decode(item[1], "UTF-8"));
				} else if (item.length == 1) {
					map.put(item[0], "");
				}
			}
		}
		return map;
	}

	public StringHashMap clone() {
		return (StringHashMap) super.clone();
	}
	
}
