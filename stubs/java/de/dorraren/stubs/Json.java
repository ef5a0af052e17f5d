package de.dorraren.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in servers (see StandInServer); stands in for nothing itself. Reads and writes
 * the JSON of the Dropbox and Microsoft stand-ins with the JDK alone, so the server also runs
 * without the app's class path. Objects are Maps, arrays Lists, numbers Doubles or Longs.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	/** Parses a JSON text; an empty text gives null. */
	static Object parse(String text) {
		Json json = new Json(text.trim());
		if (json.text.isEmpty())
			return null;
		Object value = json.value();
		json.space();
		if (json.pos != json.text.length())
			throw new IllegalArgumentException("JSON: text after the value at " + json.pos);
		return value;
	}

	/** The object's member as text, or null when it is missing or not a string. */
	static String string(Object object, String name) {
		Object value = object instanceof Map ? ((Map<?, ?>) object).get(name) : null;
		return value instanceof String ? (String) value : null;
	}

	/** Writes a value; all non-ASCII characters are escaped, so the text is also fit for a header. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	/** An object from name/value pairs, in this order. */
	static Map<String, Object> object(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			String s = value.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	private void space() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private Object value() {
		space();
		if (pos >= text.length())
			throw new IllegalArgumentException("JSON: unexpected end");
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			pos++;
			space();
			if (text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			while (true) {
				space();
				String name = (String) value();
				space();
				expect(':');
				map.put(name, value());
				space();
				if (text.charAt(pos++) == '}')
					return map;
				if (text.charAt(pos - 1) != ',')
					throw new IllegalArgumentException("JSON: ',' or '}' expected at " + (pos - 1));
			}
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			pos++;
			space();
			if (text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(value());
				space();
				if (text.charAt(pos++) == ']')
					return list;
				if (text.charAt(pos - 1) != ',')
					throw new IllegalArgumentException("JSON: ',' or ']' expected at " + (pos - 1));
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				char ch = text.charAt(pos++);
				if (ch == '"')
					return sb.toString();
				if (ch != '\\') {
					sb.append(ch);
					continue;
				}
				char esc = text.charAt(pos++);
				switch (esc) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
				default: sb.append(esc);
				}
			}
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = pos;
		while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String number = text.substring(start, pos);
		if (number.isEmpty())
			throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		if (number.matches("-?\\d+"))
			return Long.valueOf(number);
		return Double.valueOf(number);
	}

	private void expect(char c) {
		if (pos >= text.length() || text.charAt(pos) != c)
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos);
		pos++;
	}
}
