package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader for StubServer: objects become Maps, arrays Arr (which also keeps each
 * element's source text), strings String, numbers Double, true/false Boolean, null null.
 * Malformed text throws IllegalArgumentException.
 */
final class Json {

	static final class Arr extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
		final List<String> raw = new ArrayList<String>();
	}

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		try {
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) {
				throw new IllegalArgumentException("text after JSON at " + j.i);
			}
			return v;
		} catch (StringIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("JSON cut short");
		}
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private boolean take(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!take(c)) {
			throw new IllegalArgumentException("expected '" + c + "' at " + i);
		}
	}

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (take('}')) {
				return m;
			}
			do {
				ws();
				String key = string();
				expect(':');
				m.put(key, value());
			} while (take(','));
			expect('}');
			return m;
		}
		if (c == '[') {
			i++;
			Arr a = new Arr();
			if (take(']')) {
				return a;
			}
			do {
				ws();
				int start = i;
				a.add(value());
				a.raw.add(s.substring(start, i));
			} while (take(','));
			expect(']');
			return a;
		}
		if (c == '"') {
			return string();
		}
		int start = i;
		// A number is whatever Double.valueOf accepts from this run of characters, so forms such
		// as +1 or .5 are read here, though standard JSON rejects them.
		while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String t = s.substring(start, i);
		if ("true".equals(t) || "false".equals(t)) {
			return Boolean.valueOf(t);
		}
		if ("null".equals(t)) {
			return null;
		}
		try {
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad value at " + start);
		}
	}

	private String string() {
		if (s.charAt(i) != '"') {
			throw new IllegalArgumentException("expected string at " + i);
		}
		i++;
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				char e = s.charAt(i++);
				switch (e) {
				case 'u':
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				// An unknown escape such as \q gives the letter itself here, whereas standard JSON
				// rejects such text.
				default: b.append(e);
				}
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
