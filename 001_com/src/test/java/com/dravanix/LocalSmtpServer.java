package com.dravanix;

import com.dravanix.config.manager.IConfigManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A GreenMail SMTP server on a free local port, with the program's SMTP settings pointed at it.
 */
public final class LocalSmtpServer {

    private LocalSmtpServer() {
    }

    public static GreenMail start(final IConfigManager configManager) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        configManager.saveValue("dravanix.email.smtp.host", "127.0.0.1");
        configManager.saveValue("dravanix.email.smtp.port", port);
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        return greenMail;
    }
}
