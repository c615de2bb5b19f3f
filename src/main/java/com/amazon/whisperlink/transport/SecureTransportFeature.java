/*
 * Platform feature that issues and checks authentication tokens and builds secure WhisperLink
 * transports. On the client side a token from getAuthTokenIfNeeded becomes header text through
 * getHeadersForToken. On the server side getAuthTokenFromHeaders and getAuthResultFromHeaders turn
 * received headers back into a token and an AuthResult. Tokens are typed Object, so their form is
 * left to the implementing class.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import java.util.Map;

import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * Platform feature for encrypted, authenticated WhisperLink transports. Every caller checks
 * isFeatureSupported first; a platform without it uses the plain transports.
 */
public interface SecureTransportFeature extends PlatformFeature {
    Object getAuthTokenIfNeeded(Device remote, Description service, Transport transport)
            throws TransportException;

    String getHeadersForToken(Object token);

    Object getAuthTokenFromHeaders(Map<String, String> headers);

    AuthenticationFeature.AuthResult getAuthResultFromHeaders(Transport transport, Object token,
            String channel, Map<String, String> headers);

    Object getInternalAuthToken(Description service);

    void revokeAuthTokensFor(String uuid);

    /**
     * Wraps a delegate server transport; its parameters mirror those of the
     * TWhisperLinkServerTransport constructor.
     */
    TWhisperLinkServerTransport getSecureWhisperLinkServerTransport(ServerTransport delegate,
            WhisperLinkConnHandler handler, String channel, boolean canChangeConnectionValues,
            boolean internal);

    TWhisperLinkTransport getSecureWhisperLinkTransport(Transport delegate,
            String associatedTransportId, Description service, Device localDevice,
            Device remoteDevice, String channel, String clientProtocol, String servicesHash,
            int connectionInfoVersion, String connectionMetadata, String accountHint,
            String amazonDeviceType);
}
