/*
 * Stand-in for the shop server's SOAP layer (replacement for tests and runs): reads the app's request
 * envelope by local names only and writes Envelope/Body/<Name>Response replies and faults as the app's
 * SAX handlers read them.
 */
package shopstub;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Soap {
	private Soap() { }

	/** A fault the app reads from faultMessage (an ERR_* code). */
	static final class Fault extends Exception {
		final String code;

		Fault(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** One request element with its child elements looked up by local name. */
	static final class Req {
		final Element el;

		Req(Element el) {
			this.el = el;
		}

		String name() {
			return el.getLocalName();
		}

		String text(String child) {
			Element e = child(el, child);
			return e == null ? null : e.getTextContent().trim();
		}

		String need(String child) throws Fault {
			String v = text(child);
			if (v == null || v.isEmpty()) {
				throw new Fault("ERR_MISSING_PARAM", "missing " + child);
			}
			return v;
		}

		int num(String child) throws Fault {
			try {
				return Integer.parseInt(need(child));
			} catch (NumberFormatException e) {
				throw new Fault("ERR_MISSING_PARAM", "not a number: " + child);
			}
		}

		int num(String child, int otherwise) throws Fault {
			return text(child) == null ? otherwise : num(child);
		}

		/** The items of a list element, e.g. list("shareList", "share"). */
		List<Req> list(String wrapper, String item) {
			List<Req> out = new ArrayList<>();
			Element w = child(el, wrapper);
			for (Node n = w == null ? null : w.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && item.equals(n.getLocalName())) {
					out.add(new Req((Element) n));
				}
			}
			return out;
		}
	}

	private static Element child(Element parent, String local) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && local.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The first element inside the Body, whatever the envelope's own name. */
	static Req parse(byte[] body) throws Exception {
		// the JDK's own parser, whatever parser a test's class path offers
		DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element b = child(root, "Body");
		for (Node n = b == null ? null : b.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return new Req((Element) n);
			}
		}
		throw new Fault("ERR_MISSING_PARAM", "empty Body");
	}

	/** Builds a response body. */
	static final class Out {
		private final StringBuilder sb = new StringBuilder();

		Out open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Out close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		Out leaf(String name, Object value) {
			if (value != null) {
				open(name);
				sb.append(esc(String.valueOf(value)));
				close(name);
			}
			return this;
		}

		String envelope(String response) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<" + response + ">" + sb + "</" + response + "></soapenv:Body></soapenv:Envelope>";
		}
	}

	static String fault(Fault f) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + esc(f.getMessage())
				+ "</faultstring><detail><fault><faultMessage>" + f.code + "</faultMessage></fault></detail>"
				+ "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
