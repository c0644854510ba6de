package Binom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Фабрика SSL сокетов для почты (mail.smtps/pop3s.socketFactory.class):
 * проверка сертификатов по настройкам доверия JVM.
 */
public class MailSslContextFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    public static SocketFactory getDefault() {
        return new MailSslContextFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }

    @Override
    public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

    @Override
    public Socket createSocket() throws IOException { return factory.createSocket(); }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException { return factory.createSocket(host, port); }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException { return factory.createSocket(host, port); }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
