// Stand-in for the JID string helper: c(String) is the resource part of a JID (after the '/'),
// handed on to jxmpp's XmppStringUtils.parseResource.
package org.a.a;

import org.jxmpp.util.XmppStringUtils;

public final class b {
	private b() {
	}

	public static String c(String jid) {
		return XmppStringUtils.parseResource(jid);
	}
}
