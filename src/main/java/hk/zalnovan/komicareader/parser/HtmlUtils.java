/*
 * Static helpers that pull values out of board HTML: digit runs, substrings between markers, form
 * field names, link lists, and encoded e-mail addresses, plus turning bare URLs into anchors. No
 * method keeps state between calls; the two compiled patterns are only read. The two between
 * overloads both delegate to extractBetween, parseLinks passes every href through stripPath, and
 * linkify escapes each URL with escapeAttribute before inserting it.
 */
package hk.zalnovan.komicareader.parser;

import hk.zalnovan.komicareader.board.FormFieldNames;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class HtmlUtils {
	// used to match number in string
	private static Pattern numberPattern = Pattern.compile("(\\d+)");
	// for parsing links
	private static Pattern linkPattern = Pattern.compile(
			"<a.*?href=\"(.*?)\" ?.*?>(.*?)</a>", Pattern.CASE_INSENSITIVE);

	// count the number of occurrence of a particular substring of a string
	public static int countOccurrences(final String html, final String tag) {
		int count = 0;
		int start = 0;
		do {
			// The next search starts one character after the last hit, so overlapping matches
			// count: "aaa" with "aa" gives 2. The loop ends once indexOf returns -1.
			final int index = html.indexOf(tag, start);
			start = index + 1;
			if (index == -1) {
				break;
			}
			count++;
		} while (start != 0);
		return count;
	}

	public static FormFieldNames parsePostForm(final Element form) {
		if (form == null) {
			return null;
		}
		final String[] result = new String[4];
		// Only elements whose id starts with "f" are taken. Unless exactly four are found, the
		// field names object gets four null names.
		final Elements fieldNames = form.select("*[id^=f]");
		if (fieldNames.size() == 4) {
			for (int i = 0; i < 4; i++) {
				result[i] = fieldNames.get(i).attr("name");
			}
		}
		return new FormFieldNames(result);
	}

	public static String firstNumber(final String input) {
		String result = "0";
		try {
			final Matcher match = numberPattern.matcher(input);
			result = match.find() ? match.group(1) : "0";
		} catch (Exception e) {
			return "0";

		}
		return result;
	}

	public static String between(String input, String head, String tail) {
		return extractBetween(input, head, tail, 0, false);
	}

	public static String between(String input, String head, String tail,
			int startIndex) {
		return extractBetween(input, head, tail, startIndex, false);
	}

	// return the sub-string which is between head and tail (excluding both)
	private static String extractBetween(String input, String head,
			String tail, final int startIndex, final boolean includeEndPoint) {
		int headIndex = input.indexOf(head, startIndex);

		// The tail search starts after the end of the head. When the head or the tail is absent,
		// "" is returned, e.g. "url(a.jpg);" with "url(" and ");" gives "a.jpg".
		int tailIndex = input.indexOf(tail, headIndex + head.length());
		String result = "";
		if (headIndex == -1)
			return result;
		try {
			headIndex += head.length();
			result = input.substring(headIndex, tailIndex);
		} catch (final Exception e) {
		}
		return result;
	}

	public static String stripPath(final String url) {
		String href = url;
		// Only page URLs are cut back to their directory: "a/b/c.htm" becomes "a/b/", while
		// "a/b/c.jpg" is returned unchanged.
		if (href.contains(".htm")) {
			final int lastIndex = href.lastIndexOf("/");
			if (lastIndex != -1) {
				href = href.substring(0, lastIndex + 1);
			}
		}
		return href;
	}

	// parse the links in the html code
	public static PostData parseLinks(final String html) {
		List<String> links = new ArrayList<String>();
		List<String> linkLabels = new ArrayList<String>();
		final Matcher m = linkPattern.matcher(html);
		while (m.find()) {
			String threadLink = stripPath(m.group(1));
			String label = m.group(2);
			links.add(threadLink);
			linkLabels.add(label);
		}
		// The labels and the stripped hrefs are stored in match order, so index i of title pairs
		// with index i of thumbUrl.
		PostData result = new PostData();
		result.title = linkLabels.toArray(new String[0]);
		result.thumbUrl = links.toArray(new String[0]);
		return result;
	}

	// creating link to any link which not enclosed in the <a> tag
	public static String linkify(String text) {
		if (text == null) {
			text = "";
		} else if (!text.contains("href=http") && !text.contains("href=\"http")) {
			int start = 0;
			int end = 0;
			StringBuilder result = new StringBuilder();
			while (start <= text.length()) {
				int httpIndex = text.indexOf("http", start);
				if (httpIndex == -1) {
					httpIndex = text.indexOf("https", start);
				}
				if (httpIndex == -1) {
					break;
				}
				end = text.indexOf("<br", httpIndex);
				end = end == -1 ? text.length() : end;
				if (end != -1) {
					String url;
					try {
						url = text.substring(httpIndex, end);
						if (url.contains(" ")) {
							url = url.split(" ")[0];
						}
						// Candidates without ":/" are copied as plain text and are not wrapped in
						// an anchor.
						if (url.contains(":/")) {
							final String escapedUrl = escapeAttribute(url);
							result.append(text.substring(start, httpIndex))
									.append("<a href=\"").append(escapedUrl)
									.append("\">").append(escapedUrl).append("</a>")
									.append(text.substring(httpIndex + url.length(), end));
						} else {
							result.append(text.substring(start, end));
						}
					} catch (Exception e) {
						// If any substring step throws, the untouched input is returned instead of
						// a partly linked result.
						return text;
					}
				}
				start = end;
			}
			return result.append(text.substring(end)).toString();
		}
		return text;
	}

	private static String escapeAttribute(final String value) {
		// The value is placed both inside the double-quoted href and as the link text, so quotes
		// and angle brackets are turned into entities.
		return value.replace("\"", "&quot;").replace("'", "&#39;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	private static final String EMAIL_KEY_HEADER = "/cdn-cgi/l/email-protection#";

	// decode an obfuscated email: the first hex byte is the xor key of the rest
	public static String decodeEmail(final String input) {
		String email = input;
		if (email.startsWith(EMAIL_KEY_HEADER)) {
			try {
				final StringBuilder hexString = new StringBuilder();
				// The header is 28 characters long, so characters 28 and 29 hold the hex key.
				// Every following pair of hex digits is XORed with that key to give one character.
				hexString.append(input.charAt(28)).append(input.charAt(29));
				String code = email.substring(30);
				final int key = Integer.parseInt(hexString.toString(), 16);
				int i = 0;
				StringBuilder decodedEmail = new StringBuilder();
				for (int w = 0; w < code.length(); w = i + 1) {
					hexString.setLength(0);
					i = w + 1;
					hexString.append(code.charAt(w)).append(code.charAt(i));
					decodedEmail.append((char) (Integer.parseInt(
							hexString.toString(), 16) ^ key));
				}
				email = decodedEmail.toString();
			} catch (Exception e) {
				// On an odd-length or non-hex payload, the exception is printed and the input
				// string is returned unchanged.
				e.printStackTrace();
			}
		}
		return email;
	}
}
