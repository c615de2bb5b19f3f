/*
 * Wraps a delegate transport with an HTTP-style handshake. The connecting side sends a "POST
 * /whisperlink HTTP/1.0" request line plus key:value headers describing its device, the target
 * service, channel, keys, token and connection metadata. The accepting side parses, validates and
 * authenticates those headers and answers with an "HTTP/1.0 <code> OK|Fail" status line and
 * optional response headers. open() drives the exchange: the client writes its request, is marked
 * connected, then reads and checks the reply; the server reads the request and defers its reply
 * until the first write or flush. After that, reads go straight to the delegate while writes are
 * gathered in a 1470-byte buffer, and an optional associated transport, resolved from the
 * handshake, is opened and closed with this one.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.thrift.TException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.Protocol;
import unnamed.ProtocolException;
import unnamed.RemoteTransport;
import unnamed.Transport;
import unnamed.TransportException;

public class TWhisperLinkTransport extends TLayeredTransport {
    private static final String TAG = "TWhisperLinkTransport";

    public static final String HEADER_VALUE_UNKNOWNPROTOCOL = "UNKNOWN-PROTOCOL";
    public static final String HTTP_VERSION = "1.0";
    /**
     * The request line begins with this prefix; serverOpenResponse finds it anywhere in the
     * received text, skips it and the version, and parses headers after the first CRLF that
     * follows.
     */
    public static final String HTTP_TYPE_PREFIX = "HTTP/";
    public static final String HTTP_CMD_VERSION = "HTTP/1.0";
    public static final String HTTP_CMD_PREFIX = "POST /whisperlink ";
    /**
     * Sentinel for no status chosen yet; checkAndWrite turns it into 200 on the server, and
     * doFirstRead replaces a parsed -1 with 400.
     */
    public static final int HTTP_RESPONSE_NOT_SET = -1;
    public static final int HTTP_OK = 200;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_INTERNAL_ERROR = 500;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_URI_TOO_LONG = 414;
    public static final int HTTP_NOT_IMPLEMENTED = 501;
    public static final int HTTP_SERVER_BUSY = 503;
    /**
     * Codes 504 to 507 carry meanings of their own here; getWPTExceptionByErrorCode maps each to a
     * local error code on the client, with 506 and 507 sharing one.
     */
    public static final int HTTP_WP_CORE_BUSY = 504;
    public static final int HTTP_NO_CALLER_DEVICE = 505;
    public static final int HTTP_DIRECT_CONNECTION_UNSUPPORTED = 506;
    public static final int HTTP_DIRECT_CONNECTION_RESPONSE_ERROR = 507;
    /**
     * Request header names. parseHeaders stores keys exactly as received, so lookups with these
     * names are case-sensitive and must match the sender's spelling.
     */
    public static final String HTTP_HEADER_DEVICE_UUID = "x-amzn-dev-uuid";
    public static final String HTTP_HEADER_DEVICE_NAME = "x-amzn-dev-name";
    public static final String HTTP_HEADER_DEVICE_TYPE = "x-amzn-dev-type";
    public static final String HTTP_HEADER_DEVICE_VERSION = "x-amzn-dev-version";
    public static final String HTTP_HEADER_SERVICE_UUID = "x-amzn-svc-uuid";
    public static final String HTTP_HEADER_SERVICE_VERSION = "x-amzn-svc-version";
    public static final String HTTP_HEADER_SERVICE_PROTOCOL = "x-amzn-protocol";
    public static final String HTTP_HEADER_SUPPORTED_PROTOCOLS = "x-amzn-avail-prots";
    public static final String HTTP_HEADER_LOCAL_PUBLIC_KEY = "x-amzn-loc-pub-key";
    public static final String HTTP_HEADER_REMOTE_PUBLIC_KEY = "x-amzn-rem-pub-key";
    public static final String HTTP_HEADER_CHANNEL_ID = "x-amzn-channel";
    public static final String HTTP_HEADER_ASSOCIATED_TRANSPORT_ID = "x-amzn-assoc-trans-id";
    public static final String HTTP_HEADER_DIRECT_APP_CONNECTION = "x-amzn-app-conn";
    /**
     * Response-only headers: the server adds them through setResponseHeader, and the client reads
     * them in checkAndRead after the status line.
     */
    public static final String HTTP_RESPONSE_ASSOCIATED_TRANSPORT_INFO = "x-amzn-assoc-trans-port";
    public static final String HTTP_RESPONSE_DIRECT_APP_CONNECTION_INFO = "x-amzn-app-conn-info";
    protected static final String HTTP_HEADER_CONNECTION_ID = "x-amzn-connection-id";
    /**
     * Initial capacity of the request header map in serverOpenResponse; more entries simply grow
     * the map.
     */
    protected static final int NUMBER_OF_HEADER_ITEMS = 10;
    /**
     * Version given to the placeholder Description built when the constructor receives no service.
     */
    protected static final short DEFAULT_SERVICE_VERSION = -1;
    /**
     * States of the parseHeaders scanner: skipping spaces before a key, inside a key, skipping
     * spaces before a value, inside a value, and waiting for the LF that ends the line.
     */
    private static final int KEY_START = 0;
    private static final int KEY_BODY = 1;
    private static final int VAL_START = 2;
    private static final int VAL_BODY = 3;
    private static final int END = 4;
    public static final String HTTP_HEADER_CONNECTION_VERSION = "x-amzn-connection-version";
    public static final String HTTP_HEADER_CONNECTION_METADATA = "x-amzn-connection-metadata";
    public static final String HTTP_HEADER_SERVICES_HASH = "x-amzn-svc-hash";
    public static final String HTTP_HEADER_ACCOUNT_HINT = "x-amzn-account-hint";
    public static final String HTTP_HEADER_AMAZON_DEVICE_TYPE = "x-amzn-amzn-dev-type";
    /**
     * Write buffer capacity. Writes up to this size are gathered; larger ones go straight to the
     * delegate after the buffer is drained.
     */
    private static final int MAX_BUFFER_SIZE = 1470;
    /**
     * Shared by all instances to draw the connection identifier; MAX_RANDOM_NUMBER is the
     * exclusive bound, so identifiers run from 0 to 8191.
     */
    private static Random randomNumberGenerator = new Random();
    private static final int MAX_RANDOM_NUMBER = 8192;
    /**
     * Set only after the handshake in open() succeeds. isOpen() also requires the delegate to be
     * open, so both must hold before checkAndRead will proceed.
     */
    protected AtomicBoolean isConnected = new AtomicBoolean();
    /**
     * On the client it is sent in the request so the server can link a second transport; on the
     * server it is taken from the request and looked up among open transports.
     */
    protected String associatedTransportId;
    /**
     * The linked transport. open() opens it on the client after the reply, and close() closes it
     * before the delegate.
     */
    protected Transport associatedTransport;
    /**
     * Never null after construction. On the server its sid is overwritten with the service id the
     * caller requested.
     */
    protected Description service;
    protected String clientProtocolString;
    protected Protocol clientProtocol;
    /**
     * On the client this is the identity sent in the request. On the server, after
     * serverOpenResponse it holds the caller's UUID, name, type and version from the headers, and
     * assembleDeviceFromHeader reads it.
     */
    protected Device localDevice;
    protected Device remoteDevice;
    protected boolean isClient;
    protected WhisperLinkConnHandler handler;
    protected HandshakeCompleteHandler handshakeDoneHandler;
    protected String channel;
    /**
     * Guards the one-time read of the server's reply on the client; serverOpenResponse clears it
     * on the server once the request is read.
     */
    protected boolean firstRead;
    /**
     * Guards the one-time status-line write on the server; checkAndWrite sets it back to true when
     * that write fails in a tolerated way, so a later call retries.
     */
    protected boolean firstWrite;
    /**
     * On the server, headers to add to the reply; on the client, headers parsed from the server's
     * reply.
     */
    protected Map<String, String> responseHeaders;
    /**
     * Full request text built by initHeaders and written by clientOpenRequest.
     */
    protected StringBuilder headers;
    protected int responseCode;
    /**
     * When true, the request's channel and key pair and writeConnectionHeaders may overwrite this
     * transport's values, and the constructor does not fetch an access token.
     */
    protected boolean canChangeConnectionValues;
    protected String localPublicKey;
    protected String remotePublicKey;
    protected Object accessToken;
    /**
     * Pending outgoing bytes occupy indexes 0 up to writeBufferPosition; both fields are changed
     * only under writeBufferLock.
     */
    protected byte[] writeBuffer;
    protected int writeBufferPosition;
    protected String error;
    private final Object writeBufferLock = new Object();
    protected String connectionIdentifier;
    protected String servicesHash;
    protected int connectionInfoVersion;
    protected String connectionMetadata;
    protected String accountHint;
    protected String amazonDeviceType;
    /**
     * Level returned by validateHeaders; 0 until then. It is kept unchanged when a token is
     * already set and values may change.
     */
    protected int currentAuthLevel;
    protected String directAppConnectionInfo;
    protected boolean directAppConnectionRequest;
    /**
     * Built lazily by getDeviceFromHeader and cached, including the partial device built for
     * callers that sent no services hash.
     */
    protected Device deviceFromHeader;

    /**
     * Client form: isClient is true, with no handler or handshake callback, and
     * canChangeConnectionValues false, so the full constructor may fetch an auth token for
     * remoteDevice.
     */
    public TWhisperLinkTransport(Transport delegate, String associatedTransportId,
            Description service, Device localDevice, Device remoteDevice, String channel,
            String clientProtoString, String servicesHash, int connectionInfoVersion,
            String connectionMetadata, String accountHint, String amazonDeviceType) {
        this(delegate, associatedTransportId, service, localDevice, remoteDevice, true, null, null,
                channel, clientProtoString, false, servicesHash, connectionInfoVersion,
                connectionMetadata, accountHint, amazonDeviceType);
    }

    /**
     * Server form: isClient false, with no service, devices, protocol or metadata; the full
     * constructor fills placeholders, and the request headers supply the real values later.
     */
    public TWhisperLinkTransport(Transport delegate, WhisperLinkConnHandler handler, String channel,
            boolean canChangeConnectionValues) {
        this(delegate, null, null, null, null, false, handler, null, channel, null,
                canChangeConnectionValues, null, 0, null, null, null);
    }

    /**
     * General form without an associated transport, remote device or connection metadata; the
     * connection info version starts at 0.
     */
    public TWhisperLinkTransport(Transport delegate, Description service, Device localDevice,
            boolean isClient, WhisperLinkConnHandler handler, HandshakeCompleteHandler hsHandler,
            String channel, String clientProtocolString, boolean canChangeConnectionValues) {
        this(delegate, null, service, localDevice, null, isClient, handler, hsHandler, channel,
                clientProtocolString, canChangeConnectionValues, null, 0, null, null, null);
    }

    /**
     * All other constructors delegate here; nothing is sent or read until open() is called.
     */
    public TWhisperLinkTransport(Transport delegate, String associatedTransportId,
            Description service, Device localDevice, Device remoteDevice, boolean isClient,
            WhisperLinkConnHandler handler, HandshakeCompleteHandler hsHandler, String channel,
            String clientProtocolString, boolean canChangeConnectionValues, String servicesHash,
            int connectionInfoVersion, String connectionMetadata, String accountHint,
            String amazonDeviceType) {
        super(delegate);
        this.associatedTransportId = associatedTransportId;
        this.service = service;
        // A null service becomes an empty Description with version -1, so getServiceId,
        // initHeaders and close can call it without null checks.
        if (service == null) {
            this.service = new Description(null, null, 0, 0, 0, DEFAULT_SERVICE_VERSION);
        }
        this.clientProtocolString = clientProtocolString;
        this.clientProtocol = null;
        this.localDevice = localDevice;
        if (localDevice == null) {
            // A fresh Device likewise keeps later getters and setters on localDevice from failing.
            this.localDevice = new Device();
        }
        this.remoteDevice = remoteDevice;
        this.delegate = delegate;
        this.isClient = isClient;
        this.handler = handler;
        this.handshakeDoneHandler = hsHandler;
        this.channel = channel;
        this.firstRead = true;
        this.firstWrite = true;
        this.responseHeaders = null;
        this.headers = null;
        this.isConnected.set(false);
        this.responseCode = HTTP_RESPONSE_NOT_SET;
        this.canChangeConnectionValues = canChangeConnectionValues;
        this.writeBuffer = new byte[MAX_BUFFER_SIZE];
        this.writeBufferPosition = 0;
        // A random decimal id in 0..8191. The server replaces it with the caller's value from the
        // connection-id header, which may leave it null.
        this.connectionIdentifier = Integer.toString(randomNumberGenerator
                .nextInt(MAX_RANDOM_NUMBER));
        this.servicesHash = servicesHash;
        this.connectionInfoVersion = connectionInfoVersion;
        this.connectionMetadata = connectionMetadata;
        this.accountHint = accountHint;
        this.amazonDeviceType = amazonDeviceType;
        this.currentAuthLevel = 0;
        this.deviceFromHeader = null;
        // The token is fetched only for transports whose values are fixed. A TransportException is
        // logged and leaves accessToken null, so the request is sent without token headers.
        if (!canChangeConnectionValues
                && PlatformManager.getPlatformManager().isFeatureSupported(
                        SecureTransportFeature.class)) {
            SecureTransportFeature sct = PlatformManager.getPlatformManager().getFeature(
                    SecureTransportFeature.class);
            try {
                accessToken = sct.getAuthTokenIfNeeded(remoteDevice, this.service, delegate);
            } catch (TransportException e) {
                Log.error(TAG, "Error getting authToken", e);
            }
        }
        Log.debug(TAG, new StringBuilder().append("Created TWhisperLinkTransport.  Token?")
                .append(Boolean.toString(accessToken != null)).toString());
    }

    /**
     * Appends "key:value\r\n". A null value adds nothing, so optional headers can be passed
     * unconditionally; a value containing CRLF is logged and dropped.
     */
    protected void appendHeader(StringBuilder sb, String key, String value) {
        if (value != null) {
            // Reject values that would start a new header line
            if (value.indexOf("\r\n") != -1) {
                Log.error(TAG, "Attempted inserting invalid header (contains CRLF)- " + key
                        + ":" + value);
                return;
            }
            sb.append(key);
            sb.append(":");
            sb.append(value);
            sb.append("\r\n");
        }
    }

    /**
     * Builds the whole request in headers, in this order: request line, device identity, service
     * id and version, optional protocol, token headers, key pair, channel, associated id, then
     * connection id, version, metadata, services hash, account hint, device type and the
     * direct-connection flag.
     */
    private void initHeaders() {
        headers = new StringBuilder();
        headers.append(HTTP_CMD_PREFIX);
        headers.append(HTTP_CMD_VERSION);
        headers.append("\r\n");
        appendHeader(headers, HTTP_HEADER_DEVICE_UUID, localDevice.getUuid());
        appendHeader(headers, HTTP_HEADER_DEVICE_NAME, localDevice.getFriendlyName());
        // These two headers are always sent, because String.valueOf never yields null; a fresh
        // Device sends its default values.
        appendHeader(headers, HTTP_HEADER_DEVICE_TYPE, String.valueOf(localDevice.getDeviceType()));
        appendHeader(headers, HTTP_HEADER_DEVICE_VERSION,
                String.valueOf(localDevice.getExtProtocolVersion()));
        appendHeader(headers, HTTP_HEADER_SERVICE_UUID, service.getSid());
        appendHeader(headers, HTTP_HEADER_SERVICE_VERSION, Short.toString(service.getVersion()));
        // A null protocol string or "bp" sends no protocol header. The server then keeps the
        // default protocol, and getClientProtocol applies the same test.
        if (clientProtocolString != null
                && !"bp".equals(clientProtocolString)) {
            appendHeader(headers, HTTP_HEADER_SERVICE_PROTOCOL, clientProtocolString);
        }
        // The feature returns ready-made header text that is appended as-is, so it has to end each
        // of its lines with CRLF itself.
        if (accessToken != null
                && PlatformManager.getPlatformManager().isFeatureSupported(
                        SecureTransportFeature.class)) {
            SecureTransportFeature sct = PlatformManager.getPlatformManager().getFeature(
                    SecureTransportFeature.class);
            String headerString = sct.getHeadersForToken(accessToken);
            Log.debug(TAG, "Extra Headers length:" + (headerString == null ? 0 : headerString.length()));
            headers.append(headerString);
        }
        // append crypto stuff
        if (!StringUtil.isEmpty(localPublicKey) && !StringUtil.isEmpty(remotePublicKey)) {
            appendHeader(headers, HTTP_HEADER_LOCAL_PUBLIC_KEY, localPublicKey);
            appendHeader(headers, HTTP_HEADER_REMOTE_PUBLIC_KEY, remotePublicKey);
        }
        if (channel != null) {
            appendHeader(headers, HTTP_HEADER_CHANNEL_ID, channel);
        }
        if (associatedTransportId != null) {
            appendHeader(headers, HTTP_HEADER_ASSOCIATED_TRANSPORT_ID, associatedTransportId);
        }
        // The connection id is always sent; the metadata headers after it drop out when their
        // value is null.
        appendHeader(headers, HTTP_HEADER_CONNECTION_ID, this.connectionIdentifier);
        appendHeader(headers, HTTP_HEADER_CONNECTION_VERSION,
                String.valueOf(this.connectionInfoVersion));
        appendHeader(headers, HTTP_HEADER_CONNECTION_METADATA, this.connectionMetadata);
        appendHeader(headers, HTTP_HEADER_SERVICES_HASH, this.servicesHash);
        appendHeader(headers, HTTP_HEADER_ACCOUNT_HINT, this.accountHint);
        appendHeader(headers, HTTP_HEADER_AMAZON_DEVICE_TYPE, this.amazonDeviceType);
        // Sent only when true, so the server treats an absent header as no request.
        if (directAppConnectionRequest) {
            appendHeader(headers, HTTP_HEADER_DIRECT_APP_CONNECTION,
                    new Boolean(directAppConnectionRequest).toString());
        }

        Log.info(              TAG,
                String.format(  "Initiating connection to Service: %s Connection Id: %s Channel: %s",
                                service.getSid(),
                                connectionIdentifier,
                                channel ) );

        // End of headers
        headers.append("\r\n");
    }

    protected void appendAdditionalHeaders(StringBuilder sb) {
        // do nothing
    }

    public String getLocalPublicKey() {
        return localPublicKey;
    }

    public String getRemotePublicKey() {
        return remotePublicKey;
    }

    public String getServiceId() {
        return service.getSid();
    }

    public String getUUID() {
        return localDevice.getUuid();
    }

    public String getFriendlyName() {
        return localDevice.getFriendlyName();
    }

    /**
     * On the server this returns the caller's type, since serverOpenResponse overwrites
     * localDevice from the request headers.
     */
    public int getDevicType() {
        return localDevice.getDeviceType();
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Resolved lazily and cached. writeConnectionHeaders resets the cache to null, and
     * serverOpenResponse sets it directly from the request.
     */
    public Protocol getClientProtocol() {
        if (clientProtocol == null) {
            clientProtocol = getClientProtocol(this);
        }
        return clientProtocol;
    }

    /**
     * Builds a protocol over the given transport: the named one for any protocol string other than
     * null or "bp", otherwise the default. serverOpenResponse treats a null result from
     * convertStringToProtocol as 501.
     */
    private Protocol getClientProtocol(Transport amazonTransport) {
        Protocol protocol;
        if (clientProtocolString != null
                && !"bp".equals(clientProtocolString)) {
            protocol = WhisperLinkUtil.convertStringToProtocol(clientProtocolString,
                    amazonTransport);
        } else {
            protocol = WhisperLinkUtil.getDefaultProtocol(amazonTransport);
        }
        return protocol;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    /**
     * Checks the parsed request and returns the caller's auth level. It throws 602 without a
     * service id, 603 without a device UUID, and 601 when a version is present but not a short
     * (for example "70000" overflows). It returns 0 when the secure transport feature is absent.
     */
    protected int validateHeaders(HashMap<String, String> headers) throws WPTException {
        // Service id and device UUID are required; the version is optional but must be numeric.
        if (headers.get(HTTP_HEADER_SERVICE_UUID) == null) {
            throw new WPTException(602, "Invalid ServiceID in header");
        }

        if (headers.get(HTTP_HEADER_DEVICE_UUID) == null) {
            throw new WPTException(603, "Invalid Device UUID in header");
        }

        if (headers.containsKey(HTTP_HEADER_SERVICE_VERSION)) {
            try {
                Short.valueOf(headers.get(HTTP_HEADER_SERVICE_VERSION));
            } catch (NumberFormatException e) {
                throw new WPTException(601, "Invalid version in header");
            }
        }

        // An incoming channel replaces the current one only when values may change; an empty value
        // is ignored.
        String potentialChannel = headers.get(HTTP_HEADER_CHANNEL_ID);
        if (!StringUtil.isEmpty(potentialChannel) && canChangeConnectionValues) {
            channel = potentialChannel;
        }
        Log.debug(TAG, "validateHeaders channel:" + channel + ";delegate:" + delegate);
        int authLevel = 0;
        if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            // With a token already present and changeable values, the level copied in by
            // writeConnectionHeaders is reused without checking the headers again.
            if (accessToken != null && canChangeConnectionValues) {
                // Token already set - keep the current auth level.
                authLevel = currentAuthLevel;
            } else {
                SecureTransportFeature sct = PlatformManager.getPlatformManager().getFeature(
                        SecureTransportFeature.class);
                // A token sent in the headers takes precedence over the stored one. It is stored
                // only after the result passes, because checkAuthenticationResultAndThrow throws
                // first otherwise.
                Object token = sct.getAuthTokenFromHeaders(headers);
                AuthenticationFeature.AuthResult result = sct.getAuthResultFromHeaders(delegate,
                        token != null? token: accessToken, channel, headers);
                checkAuthenticationResultAndThrow(result);
                if (token != null) {
                    accessToken = token;
                }
                authLevel = result.currentHighLevel;
            }
        }
        return authLevel;
    }

    /**
     * Returns normally only on SUCCESS. A null result throws without writing a reply. The five
     * recognised failure codes set 401, or 505 for UNKNOWN_DEVICE, and send the status line before
     * throwing. Any other non-success code throws without writing, which leaves the reply to the
     * caller's catch.
     */
    void checkAuthenticationResultAndThrow(AuthenticationFeature.AuthResult result) {
        boolean rejectRequest = true;
        int respCode = HTTP_OK;
        if (result == null) {
            Log.metric(null, "TOKEN_VALIDATION_RESULT_NULL",
                    Log.LogHandler.Metrics.COUNTER, 1.0);

            Log.warning(          TAG,
                    "checkToken returned null result. "
                    + "Responding back with UNAUTHORIZED failure.");
            throw new AuthorizationException("checkToken returns null result");
        } else if (!AuthenticationFeature.AuthResultCode.SUCCESS.equals(result.result)) {
            if (AuthenticationFeature.AuthResultCode.INVALID_AUTHORIZATION_RECORD
                    .equals(result.result)) {
                respCode = HTTP_UNAUTHORIZED;
                Log.warning(  TAG,
                        "Request used invalid token. "
                        + "Responding back with UNAUTHORIZED failure.");
            } else if (AuthenticationFeature.AuthResultCode.NO_AUTHORIZATION_RECORD
                    .equals(result.result)) {
                respCode = HTTP_UNAUTHORIZED;
                Log.warning(  TAG,
                        "Request expected local device to have a record, "
                        + "it did not. "
                        + "Responding back with UNAUTHORIZED failure.");
            } else if (AuthenticationFeature.AuthResultCode.NOT_AUTHORIZED.equals(result.result)) {
                respCode = HTTP_UNAUTHORIZED;
                Log.warning(  TAG,
                        "Requesting device access level too low. "
                        + "Responding back with UNAUTHORIZED failure.");
            } else if (AuthenticationFeature.AuthResultCode.INVALID_NONCE.equals(result.result)) {
                respCode = HTTP_UNAUTHORIZED;
                Log.warning(  TAG,
                        "Requesting device has invalid nonce. "
                        + "Responding back with UNAUTHORIZED failure.");
            } else if (AuthenticationFeature.AuthResultCode.UNKNOWN_DEVICE.equals(result.result)) {
                respCode = HTTP_NO_CALLER_DEVICE;
                Log.warning(  TAG,
                        "Requesting device is not known. "
                        + "Responding back with HTTP_NO_CALLER_DEVICE failure.");
            } else {
                rejectRequest = false;
            }
            // The metric name ends with the result's ordinal, so a constant at position 3 counts
            // under TOKEN_VALIDATION_RESULT_3.
            Log.metric(null, new StringBuilder()
                    .append("TOKEN_VALIDATION_RESULT_")
                    .append(result.result == null ? "null" : result.result
                            .ordinal()).toString(), Log.LogHandler.Metrics.COUNTER, 1.0);
            // checkAndWrite writes the status only once, so when this write happens, the 401 that
            // serverOpenResponse sets afterwards is never sent.
            if (rejectRequest) {
                this.responseCode = respCode;
                checkAndWrite();
            }
            throw new AuthorizationException(new StringBuilder()
                    .append("Token invalid, error: ")
                    .append(result.result == null ? "null" : result.result
                            .ordinal()).toString());
        }
    }

    /**
     * Scans body from bodyPos with a state machine and puts each "key:value\r\n" line into hdrs.
     * Spaces before a key or value are skipped, but trailing ones are kept. Example: " x-a:
     * 1\r\nx-b:\r\n" yields x-a→"1" and x-b→"". A last line without CR is not stored, and a
     * repeated key keeps its last value.
     */
    protected void parseHeaders(Map<String, String> hdrs, int bodyPos, String body) {
        int state = KEY_START;
        String key = null;
        int start = -1;
        char prevc = 0;

        for (int i = bodyPos; i < body.length(); i++) {
            char c = body.charAt(i);
            switch (state) {
            case KEY_START:
                if (c != ' ') {
                    state = KEY_BODY;
                    start = i;
                }
                break;
            case KEY_BODY:
                if (c == ':') {
                    key = body.substring(start, i);
                    state = VAL_START;
                    start = -1;
                }
                break;
            case VAL_START:
                // A CR right after the colon, or after spaces following it, stores an empty value
                // instead of leaving the key unrecorded.
                if (c == '\r') {
                    hdrs.put(key, "");
                    state = END;
                    break;
                }
                if (c != ' ') {
                    state = VAL_BODY;
                    start = i;
                }
                break;
            case VAL_BODY:
                if (c == '\r') {
                    String val = body.substring(start, i);
                    hdrs.put(key, val);
                    state = END;
                }
                break;
            case END:
                // Only an LF directly after the CR returns to KEY_START; any other character after
                // the value's CR is ignored.
                if ((c == '\n') && (prevc == '\r')) {
                    state = KEY_START;
                    start = -1;
                }
                break;
            default:
                break;
            }
            prevc = c;
        }
    }

    /**
     * Reads the caller's whole request as one string through the header protocol; a
     * TWPProtocolException from here makes serverOpenResponse answer 400.
     */
    protected String readConnectionHeaders() throws ProtocolException {
        Protocol tp = WhisperLinkUtil.getWhisperLinkHeaderInputProtocol(delegate);
        return tp.readString();
    }

    /**
     * Client counterpart that reads the server's status line and headers as one string.
     */
    private String readResponseHeaders() throws ProtocolException {
        Protocol tp = WhisperLinkUtil.getWhisperLinkHeaderOutputProtocol(delegate);
        return tp.readString();
    }

    /**
     * Server half of the handshake: it reads, parses, validates and authenticates the request,
     * asks the handler, then applies the values. Each rejection sets responseCode and calls
     * checkAndWrite before throwing, so the caller gets a status line: 400 for unreadable or
     * incomplete requests, unknown associated transports and handler refusals; 401 for validation
     * or authentication failures; 501 for unknown protocols. Success sets 200 but sends nothing,
     * because the reply goes out on the first write or flush.
     */
    protected void serverOpenResponse() throws TransportException {
        // Locals named like fields (channel, keys, associatedTransportId) hold request values
        // until the request is accepted; only then are they copied into the fields.
        String sid = null;
        String deviceName = null;
        String deviceUUID = null;
        String deviceType = null;
        String deviceVersion = null;
        String channel = null;
        String localPublicKey = null;
        String remotePublicKey = null;
        String protocolStr = null;
        String associatedTransportId = null;
        String directAppConnection = null;

        HashMap<String, String> hdrs = new HashMap<String, String>(NUMBER_OF_HEADER_ITEMS);
        String initialHeaders;
        try {
            initialHeaders = readConnectionHeaders();
            firstRead = false;
        } catch (TWPProtocolException e) {
            responseCode = HTTP_BAD_REQUEST;
            checkAndWrite();
            throw new TransportException(e);
        } catch (TransportException e) {
            // A peer that closes before sending its request yields error 699 instead of a plain
            // transport error.
            if (e.getType() == TransportException.PEER_CLOSED) {
                throw new WPTException(699,
                        "Remote side has terminated connection prematurely");
            }
            throw new TransportException(e);
        } catch (TException e) {
            throw new TransportException(e);
        }

        // Example: for "POST /whisperlink HTTP/1.0\r\nk:v\r\n" the prefix is at 0, adding 18 gives
        // 18, the CRLF after the version is at 26, so parsing starts at 28. Without the prefix
        // nothing is parsed, and the missing fields below trigger 400.
        int bodyPos = initialHeaders.indexOf(HTTP_CMD_PREFIX);
        if (bodyPos != -1) {
            bodyPos += HTTP_CMD_PREFIX.length();
            if (bodyPos != -1) {
                bodyPos = initialHeaders.indexOf("\r\n", bodyPos);
                if (bodyPos == -1) {
                    throw new WPTException(604, "Invalid header format.");
                } else {
                    bodyPos += 2;
                    parseHeaders(hdrs, bodyPos, initialHeaders);

                    // The connection identifier is taken from the headers before they are validated
                    connectionIdentifier = hdrs.get(HTTP_HEADER_CONNECTION_ID);
                    Log.info(TAG, String.format(
                                    "Incoming connection from Device: %s to Service: %s  Connection Id: %s Channel: %s",
                                    hdrs.get(HTTP_HEADER_DEVICE_UUID),
                                    hdrs.get(HTTP_HEADER_SERVICE_UUID),
                                    connectionIdentifier,
                                    hdrs.get(HTTP_HEADER_CHANNEL_ID)
                            ));

                    // This runs before the required-field check, so a missing service id or device
                    // UUID is answered 401 here, not 400; a reply already written inside
                    // validateHeaders is not replaced.
                    try {
                        currentAuthLevel = validateHeaders(hdrs);
                    } catch (Exception e) {
                        Log.warning(TAG, "Exception validating headers:", e);
                        responseCode = HTTP_UNAUTHORIZED;
                        checkAndWrite();
                        throw e;
                    }

                    sid = hdrs.get(HTTP_HEADER_SERVICE_UUID);
                    deviceName = hdrs.get(HTTP_HEADER_DEVICE_NAME);
                    deviceUUID = hdrs.get(HTTP_HEADER_DEVICE_UUID);
                    deviceType = hdrs.get(HTTP_HEADER_DEVICE_TYPE);
                    deviceVersion = hdrs.get(HTTP_HEADER_DEVICE_VERSION);
                    channel = hdrs.get(HTTP_HEADER_CHANNEL_ID);
                    localPublicKey = hdrs.get(HTTP_HEADER_LOCAL_PUBLIC_KEY);
                    remotePublicKey = hdrs.get(HTTP_HEADER_REMOTE_PUBLIC_KEY);
                    protocolStr = hdrs.get(HTTP_HEADER_SERVICE_PROTOCOL);
                    associatedTransportId = hdrs.get(HTTP_HEADER_ASSOCIATED_TRANSPORT_ID);
                    servicesHash = hdrs.get(HTTP_HEADER_SERVICES_HASH);
                    connectionMetadata = hdrs.get(HTTP_HEADER_CONNECTION_METADATA);
                    accountHint = hdrs.get(HTTP_HEADER_ACCOUNT_HINT);
                    amazonDeviceType = hdrs.get(HTTP_HEADER_AMAZON_DEVICE_TYPE);
                    directAppConnection = hdrs.get(HTTP_HEADER_DIRECT_APP_CONNECTION);

                    // A malformed version clears the newer fields; the null servicesHash then
                    // makes assembleDeviceFromHeader treat the caller as an older device.
                    String strConnectionInfoVersion = hdrs.get(HTTP_HEADER_CONNECTION_VERSION);
                    if (strConnectionInfoVersion != null) {
                        try {
                            connectionInfoVersion = Integer.valueOf(strConnectionInfoVersion);
                        } catch (NumberFormatException e) {
                            Log.error(TAG, "Could not parse Connection Info Version. "
                                    + "Info from this connection will not be used :"
                                    + e.getMessage());
                            servicesHash = null;
                            connectionMetadata = null;
                            accountHint = null;
                            amazonDeviceType = null;
                        }
                    }
                }
            }
        }

        // Name and type are also required here, although validateHeaders does not check them.
        if (sid == null || deviceName == null || deviceUUID == null || deviceType == null) {
            responseCode = HTTP_BAD_REQUEST;
            checkAndWrite();
            throw new WPTException(650,
                    String.format("Bad request for Connection Id: %s", connectionIdentifier));
        }

        int requestResponse = HTTP_OK;

        Log.info(       TAG, "Connection accepted for: sid: " + sid + " UUID: "
                        + deviceUUID + " Device Type: " + deviceType + " Connection Id: "
                        + connectionIdentifier + " Channel: " + channel);

        // Without a handler the request counts as accepted. The handler's own code is not sent
        // back: any non-200 result becomes a 400 reply below.
        if (handler != null) {
            requestResponse = handler.handleRequest(sid, deviceUUID, deviceName, deviceType);
        }
        // authenticateAsServer is an empty hook in this class; anything it throws is answered 401.
        if (requestResponse == HTTP_OK) {
            try {
                authenticateAsServer(sid, deviceUUID);
            } catch (Exception e) {
                responseCode = HTTP_UNAUTHORIZED;
                checkAndWrite();
                throw e;
            }
        }

        if (requestResponse == HTTP_OK) {
            responseCode = HTTP_OK;

            // From here on, localDevice and service describe the caller and the requested service,
            // replacing the constructor's placeholders.
            service.setSid(sid);
            localDevice.setUuid(deviceUUID);
            localDevice.setFriendlyName(deviceName);

            if (deviceType != null) {
                localDevice.setDeviceType(Integer.parseInt(deviceType));
            }
            if (deviceVersion != null) {
                localDevice.setExtProtocolVersion(Integer.parseInt(deviceVersion));
            }

            this.associatedTransportId = associatedTransportId;
            // The linked transport must already be open in the transport manager. Its connection
            // info, if any, goes back in a response header that the client's checkAndRead uses to
            // build its side.
            if (this.associatedTransportId != null) {
                TTransportManager.TTransportExtended transportExt = TTransportManager.getTransportManager()
                        .getOpenTransport(associatedTransportId);
                if (transportExt == null) {
                    responseCode = HTTP_BAD_REQUEST;
                    checkAndWrite();
                    throw new WPTException(650, String.format(
                            "Unknown associated transport for Connection Id: %s",
                            connectionIdentifier));
                }
                associatedTransport = transportExt.transport;
                Log.info(TAG, "Associated transport requested :"+associatedTransportId+". Associated transport :"
                        +associatedTransport+": string :"+transportExt.connInfo);
                if (!StringUtil.isEmpty(transportExt.connInfo)) {
                    this.setResponseHeader(HTTP_RESPONSE_ASSOCIATED_TRANSPORT_INFO,
                            transportExt.connInfo);
                }
            }
            // An absent protocol header keeps clientProtocol null, so getClientProtocol later
            // picks the default protocol.
            if (protocolStr != null) {
                clientProtocolString = protocolStr;
                clientProtocol = WhisperLinkUtil.convertStringToProtocol(protocolStr, this);
                if (clientProtocol == null) {
                    responseCode = HTTP_NOT_IMPLEMENTED;
                    checkAndWrite();
                    throw new WPTException(
                            605,
                            "Unsupported Protocol: " + clientProtocolString);
                }
            }
            // With fixed values the request's channel and keys are ignored; keys are taken only as
            // a pair.
            if (canChangeConnectionValues) {
                if (!StringUtil.isEmpty(channel)) {
                    this.channel = channel;
                }
                if (!StringUtil.isEmpty(localPublicKey) && !StringUtil.isEmpty(remotePublicKey)) {
                    this.localPublicKey = localPublicKey;
                    this.remotePublicKey = remotePublicKey;
                }
            }
            if (directAppConnection != null) {
                setDirectAppConnectionRequest(Boolean.parseBoolean(directAppConnection));
            }
        } else {
            responseCode = HTTP_BAD_REQUEST;
            checkAndWrite();
            throw new TransportException(String.format(
                    "Request failed: %d for Connection Id: %s",
                    requestResponse, connectionIdentifier));
        }
    }

    /**
     * Empty hook for subclasses, run by clientOpenRequest after the request text is built and
     * before it is written.
     */
    protected void authenticateAsClient(Description service, Device device) {
        // NO-OP
    }

    /**
     * Empty hook for subclasses, run by serverOpenResponse only after the handler accepted the
     * request.
     */
    protected void authenticateAsServer(String sid, String deviceUUID) {
        // NO-OP
    }

    /**
     * @return associated transport, or null if none
     */
    public Transport getAssociatedTransport() {
        return this.associatedTransport;
    }

    /**
     * @return true if an associated transport is set, false otherwise
     */
    public boolean hasAssociatedTransport() {
        return this.associatedTransport != null;
    }

    /**
     * @return the protocol for the associated transport, or null if none
     */
    public Protocol getAssociatedTransportProtocol() {
        // Builds a new protocol over the linked transport on each call, using the same protocol
        // choice as this transport; the result is not cached.
        return (associatedTransport == null) ? null : getClientProtocol(associatedTransport);
    }

    /**
     * Client half of the handshake. It writes and flushes the request without waiting;
     * checkAndRead, called from open(), reads the reply.
     */
    protected void clientOpenRequest() throws ProtocolException {
        initHeaders();
        authenticateAsClient(service, remoteDevice);
        Protocol tp = WhisperLinkUtil.getWhisperLinkHeaderInputProtocol(delegate);
        tp.writeString(headers.toString());
        delegate.flush();
        Log.debug(TAG, "headers written");
    }

    /**
     * Reads the server's reply, returns its status and fills outp with its headers. Example: for
     * "HTTP/1.0 200 OK\r\nk:v\r\n\r\n" the space is found at 8, the code spans 9 to 11 and parses
     * as 200, the first CRLF is at 15, so headers start at 17. A reply without the "HTTP/" prefix,
     * without a space, or with a non-numeric code yields 400; a non-numeric code also leaves outp
     * empty.
     */
    private int doFirstRead(Map<String, String> outp) {

        String headers;
        try {
            headers = readResponseHeaders();
        } catch (TWPProtocolException e) {
            Log.error(TAG, "Failed reading response header in HTTP. First byte: "
                    + (int) e.firstByte);
            throw new TransportException(e);
        } catch (WPTException ex) {
            throw ex;
        } catch (TransportException ex) {
            throw ex;
        } catch (TException e) {
            throw new TransportException(e);
        }
        int resp = HTTP_BAD_REQUEST;
        if (headers.startsWith(HTTP_TYPE_PREFIX)) {
            int startVal = headers.indexOf(" ", HTTP_TYPE_PREFIX.length());
            if (startVal != -1) {
                startVal++;
                int finalPos = startVal;
                while (finalPos < headers.length()) {
                    char c = headers.charAt(finalPos);
                    if ((c == ' ') || (c == '\r') || (c == '\n')) {
                        try {

                            resp = Integer.parseInt((headers.substring(startVal, finalPos)));
                            if (resp == HTTP_RESPONSE_NOT_SET) {
                                resp = HTTP_BAD_REQUEST;
                                Log.error(TAG, "Invalid response code in response header.");
                            }

                        } catch (NumberFormatException e) {
                            Log.error(TAG, "Failed to parse int!! :"
                                    + headers.substring(startVal, finalPos));
                            return resp;
                        }
                        break;
                    }
                    finalPos++;
                }
                // startVal - 1 is the space before the code, so this finds the CRLF that ends the
                // status line.
                int bodyPos = headers.indexOf("\r\n", startVal - 1);
                if (bodyPos == -1) {
                    throw new WPTException(604, "Invalid header format.");
                } else {
                    bodyPos += 2;
                    parseHeaders(outp, bodyPos, headers);
                }
            }
        }
        return resp;
    }

    /**
     * Server side: the status used by the next checkAndWrite; it has no effect once the status
     * line has been sent.
     */
    public void setResponseCode(int val) {
        responseCode = val;
    }

    /**
     * The map is created on first use. On the server, entries count only if added before the first
     * write or flush, since checkAndWrite sends the map once.
     */
    public void setResponseHeader(String name, String val) {
        if (responseHeaders == null) {
            responseHeaders = new HashMap<String, String>(1);
        }
        responseHeaders.put(name, val);
    }

    public String getResponse(String name) {
        if (responseHeaders == null) {
            return null;
        }
        return responseHeaders.get(name);
    }

    /**
     * Sends the server's pending status line first; if that write fails in the tolerated way, the
     * data is dropped without error. Example: with 1000 bytes buffered, a 500-byte write would
     * exceed 1470, so the 1000 go out first and the 500 start a fresh buffer. A 2000-byte write
     * drains the buffer and then goes straight to the delegate, keeping byte order.
     */
    @Override
    public void write(byte[] buf, int off, int len) {
        if (!isOpen()) {
            Log.info(TAG, "Transport not open, and writing");
        }
        if (!checkAndWrite()) {
            return;
        }
        synchronized (writeBufferLock) {
            if (len > MAX_BUFFER_SIZE) {
                writeBufferToDelegate();
                delegate.write(buf, off, len);
            } else {
                if (writeBufferPosition + len > MAX_BUFFER_SIZE) {
                    writeBufferToDelegate();
                }
                System.arraycopy(buf, off, writeBuffer, writeBufferPosition, len);
                writeBufferPosition += len;
            }
        }
    }

    /**
     * Hands buffered bytes to the delegate and then swaps in a new array and resets the position;
     * an empty buffer does nothing.
     */
    private void writeBufferToDelegate() {
        synchronized (writeBufferLock) {
            if (writeBufferPosition > 0) {
                delegate.write(writeBuffer, 0, writeBufferPosition);
                writeBuffer = new byte[MAX_BUFFER_SIZE];
                writeBufferPosition = 0;
            }
        }
    }

    /**
     * Sends any pending status line, drains the buffer, then flushes the delegate if it is still
     * open. A failure in that final flush is swallowed, while errors from draining the buffer
     * propagate.
     */
    @Override
    public void flush() {
        if (!checkAndWrite()) {
            return;
        }
        writeBufferToDelegate();
        if (delegate.isOpen()) {
            try {
                delegate.flush();
            } catch (Exception e) {
                // Failed To flush
            }
        }
    }

    /**
     * Does nothing unless the handshake finished and the delegate is open. A TransportException
     * from flush is logged. The finally block closes the linked transport before the delegate, so
     * both are closed even when flush throws something else, which then propagates.
     */
    @Override
    public void close() {
        if (isOpen()) {
            try {
                flush();
            } catch (TransportException e) {
                Log.error(TAG, "Exception when flushing", e);
            } finally {
                if (associatedTransport != null) {
                    associatedTransport.close();
                }
                delegate.close();
            }
            Log.info(TAG, String.format(
                    "Closing connection for Service: %s isClient: %s Connection Id: %s Channel: %s",
                    service.getSid(), isClient, connectionIdentifier, channel));
        }
    }

    /**
     * Opens the delegate if needed, then runs the client or server handshake. Once connected,
     * later calls do only the delegate check.
     */
    public void open(boolean forceConnect) {
        if (!delegate.isOpen()) {
            delegate.open();
        }
        if (!isConnected.get()) {
            if (isClient) {
                try {
                    clientOpenRequest();
                } catch (WPTException ex) {
                    throw ex;
                } catch (TException ex) {
                    Log.warning(TAG, "Open Failure", ex);
                    throw new TransportException(ex);
                }
            } else {
                try {
                    serverOpenResponse();
                } catch (WPTException ex) {
                    throw ex;
                } catch (TException e) {
                    Log.error(TAG, "Server open error", e);
                    throw new TransportException(e);
                }
            }

            // Marked connected before the client reads the reply, because checkAndRead requires
            // isOpen(), which reads this flag.
            isConnected.set(true);
            if (isClient) {
                checkAndRead();
                // The linked transport is opened only after checkAndRead has built it from the
                // server's reply.
                if (associatedTransport != null) {
                    associatedTransport.open();
                }
            }
            // Called last on both sides with the delegate: on the client after a 200 reply, on the
            // server before its reply has been written.
            if (handshakeDoneHandler != null) {
                handshakeDoneHandler.handleHandshakeComplete(delegate);
            }
        }
    }

    /**
     * Builds the caller's Device from values taken during the handshake. UUID, name, protocol
     * version and account hint are always set; routes, device type and the device-type capability
     * only when a services hash arrived.
     */
    private void assembleDeviceFromHeader() {
        // NB: We assume the remote side has set the UUID, friendly-name and extProtocolVersion in Device.
        if (localDevice.getUuid() == null) {
            // A device cannot be assembled without a UUID.
            throw new IllegalStateException("Cannot assemble device with a null UUID");
        }
        deviceFromHeader = new Device();
        deviceFromHeader.setUuid(localDevice.getUuid());

        deviceFromHeader.setAccountHint(accountHint);
        deviceFromHeader.setFriendlyName(localDevice.getFriendlyName());
        deviceFromHeader.setExtProtocolVersion(localDevice.getExtProtocolVersion());
        if (StringUtil.isEmpty(servicesHash)) {
            // Device that does not send the newer header fields
            Log.debug(TAG,
                    "Connection from an older device. Cannot assemble device from header");
            return;
        }

        TExternalCommunicationChannelFactory externalChannel = PlatformManager.getPlatformManager()
                .getExternalChannel(channel);
        // Routes are set only when the channel has an external factory; when the metadata yields
        // no route, an empty map is still set.
        if (externalChannel != null) {
            Route route = externalChannel.getRouteFromConnectionMetadata(connectionMetadata, delegate);
            Map<String, Route> routes = new HashMap<String, Route>();
            if (route != null) {
                routes.put(channel, route);
            }
            deviceFromHeader.setRoutes(routes);
        }

        // Initialize deviceType from the connection request incoming data in TWhisperLinkTransport
        deviceFromHeader.setDeviceType(getDevicType());

        WPDeviceUtil.putCapabilitiesValue(deviceFromHeader,
                "dev.amazon.device.type", amazonDeviceType);
    }

    /**
     * Cached after the first successful call; an IllegalStateException leaves it null, so the next
     * call tries again.
     */
    public Device getDeviceFromHeader() {
        if (deviceFromHeader == null) {
            assembleDeviceFromHeader();
        }
        return deviceFromHeader;
    }

    public String getServicesHash() {
        return this.servicesHash;
    }

    @Override
    public void open() {
        open(false);
    }

    /**
     * Requires both the handshake flag and an open delegate; close() relies on this to do nothing
     * otherwise.
     */
    @Override
    public boolean isOpen() {
        return isConnected.get() && delegate.isOpen();
    }

    /**
     * Runs before reads. On the first one a client reads the server's reply, throws the mapped
     * WPTException for any status but 200, and picks up the linked transport and direct-connection
     * info from the reply headers. On the server firstRead is already false after
     * serverOpenResponse, so only the open check remains.
     */
    private void checkAndRead() {
        if (!isOpen()) {
            throw new TransportException(TransportException.NOT_OPEN);
        }

        if (firstRead) {
            firstRead = false;
            if (isClient) {
                responseHeaders = new HashMap<String, String>();
                responseCode = doFirstRead(responseHeaders);
                Log.debug(TAG, "First read of Client. Resp="+this.responseCode+", remote?"+(delegate instanceof RemoteTransport));
                // firstRead is cleared before the reply is read, so a failed reply is never read a
                // second time.
                if (responseCode != HTTP_OK) {
                    throw getWPTExceptionByErrorCode(responseCode);
                }
                // The transport manager builds the linked transport from the id sent in the
                // request and the info the server returned; no info leaves it null.
                if (associatedTransportId != null) {
                    String assoc = responseHeaders.get(HTTP_RESPONSE_ASSOCIATED_TRANSPORT_INFO);
                    if (!StringUtil.isEmpty(assoc)) {
                        associatedTransport = TTransportManager.getTransportManager()
                                .getTransport(associatedTransportId, assoc);
                            Log.info(TAG,
                                    "Response associated transport info :"+assoc+". Associated transport :"
                                    +associatedTransport);
                    }
                }
                if (directAppConnectionRequest) {
                    String connInfo = responseHeaders.get(HTTP_RESPONSE_DIRECT_APP_CONNECTION_INFO);
                    if (!StringUtil.isEmpty(connInfo)) {
                        directAppConnectionInfo = connInfo;
                        Log.info(TAG, "Response got for the direct application connection: "
                                + directAppConnectionInfo);
                    }
                }
            }
        }
    }

    /**
     * Maps a reply status to a local error, for example 503 to 1002 and 504 to 1001. Both 506 and
     * 507 map to 1013, and any unlisted status, including 200, gives -1 with a generic message.
     */
    public static WPTException getWPTExceptionByErrorCode(int responseCode) {
        int errorCode;
        String string;
        errorCode = -1;
        string = "Unknown error returned from server";
        if (responseCode == HTTP_BAD_REQUEST) {
            errorCode = 650;
            string = "Sever unable to parse connection request";
        } else if (responseCode == HTTP_NOT_IMPLEMENTED) {
            errorCode = 605;
            string = "Server unable to use specified connection protocols";
        } else if (responseCode == HTTP_SERVER_BUSY) {
            errorCode = 1002;
            string = "Server busy. Doesn't accept new connections";
        } else if (responseCode == HTTP_WP_CORE_BUSY) {
            errorCode = 1001;
            string = "WP Core busy. Doesn't accept new connections";
        } else if (responseCode == HTTP_NOT_FOUND) {
            errorCode = 1003;
            string = "Remote service can't be found or started.";
        } else if (responseCode == HTTP_INTERNAL_ERROR) {
            errorCode = 1004;
            string = "Remote service internal error";
        } else if (responseCode == HTTP_UNAUTHORIZED) {
            errorCode = 1005;
            string = "Remote device authentication error";
        } else if (responseCode == HTTP_NO_CALLER_DEVICE) {
            errorCode = 1008;
            string = "Caller device can't be found on remote device";
        } else if ((responseCode == HTTP_DIRECT_CONNECTION_UNSUPPORTED)
                || (responseCode == HTTP_DIRECT_CONNECTION_RESPONSE_ERROR)) {
            errorCode = 1013;
            string = "Failed to get direct application connection";
        }
        return new WPTException(errorCode, string);
    }

    /**
     * Returns false only when the server cannot send its status line because the delegate reports
     * UNKNOWN or NOT_OPEN; firstWrite is then restored so a later call retries. A client just
     * clears firstWrite and returns true. Other failures propagate with the flag already cleared.
     */
    public boolean checkAndWrite() {
        if (firstWrite) {
            firstWrite = false;
            if (!isClient) {

                // A status never set means success; each rejection in serverOpenResponse sets its
                // code before calling here.
                if (responseCode == HTTP_RESPONSE_NOT_SET) {
                    responseCode = HTTP_OK;
                }
                StringBuilder headers = new StringBuilder(256);
                headers.append(HTTP_TYPE_PREFIX);
                headers.append(HTTP_VERSION);
                headers.append(' ');
                headers.append(responseCode);
                headers.append(' ');
                // Example: 200 gives "HTTP/1.0 200 OK\r\n" and 401 gives "HTTP/1.0 401 Fail\r\n";
                // response headers follow, and a blank line ends the block.
                headers.append(responseCode == HTTP_OK ? "OK" : "Fail");
                headers.append('\r');
                headers.append('\n');
                if (responseHeaders != null && responseHeaders.size() != 0) {
                    for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                        headers.append(entry.getKey());
                        headers.append(':');
                        headers.append(entry.getValue());
                        headers.append('\r');
                        headers.append('\n');
                    }
                }
                headers.append('\r');
                headers.append('\n');

                try {
                    Protocol tp = WhisperLinkUtil.getWhisperLinkHeaderOutputProtocol(delegate);
                    tp.writeString(headers.toString());
                    delegate.flush();
                } catch (TransportException e) {
                    if (e.getType() == TransportException.UNKNOWN
                            || e.getType() == TransportException.NOT_OPEN) {
                        Log.info(TAG,
                                "Unable to write accept message back to client. "
                                + "This is a normal condition if client sent a one-way communcation"
                                + " and dropped the connection.");
                        firstWrite = true;
                        return false;
                    }
                    throw e;
                } catch (TException e) {
                    throw new TransportException(e);
                }
            }
        }
        return true;
    }

    /**
     * On the client the first call reads the reply, so it throws for a non-200 status instead of
     * returning it.
     */
    public int getResponseCode() {
        checkAndRead();
        return responseCode;
    }

    /**
     * On the client the first read consumes the reply headers before any payload bytes reach the
     * caller.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws TransportException {
        checkAndRead();
        return delegate.read(buf, off, len);
    }

    @Override
    public int readAll(byte[] buf, int off, int len) {
        checkAndRead();
        return delegate.readAll(buf, off, len);
    }

    /**
     * Copies identity, channel, auth level, protocol choice, connection metadata, keys, token and
     * direct-connection settings from a transport that already holds them, so this one carries the
     * same caller context. This is allowed only when values may change; otherwise it logs and
     * changes nothing.
     */
    public void writeConnectionHeaders(TWhisperLinkTransport parent) {
        if (canChangeConnectionValues) {
            service.setSid(parent.service.getSid());
            localDevice.setUuid(parent.localDevice.getUuid());
            localDevice.setFriendlyName(parent.localDevice.getFriendlyName());
            localDevice.setDeviceType(parent.localDevice.getDeviceType());
            localDevice.setExtProtocolVersion(parent.localDevice.getExtProtocolVersion());
            channel = parent.channel;
            currentAuthLevel = parent.currentAuthLevel;
            clientProtocolString = parent.clientProtocolString;
            // Not copied: getClientProtocol later builds the protocol over this transport from the
            // copied string.
            clientProtocol = null;

            connectionIdentifier = parent.connectionIdentifier;
            connectionInfoVersion = parent.connectionInfoVersion;
            connectionMetadata = parent.connectionMetadata;
            servicesHash = parent.servicesHash;
            accountHint = parent.accountHint;
            amazonDeviceType = parent.amazonDeviceType;

            localPublicKey = parent.localPublicKey;
            remotePublicKey = parent.remotePublicKey;
            accessToken = parent.accessToken;
            directAppConnectionInfo = parent.directAppConnectionInfo;
            directAppConnectionRequest = parent.directAppConnectionRequest;

            // When the delegate supports authentication but no token came from the parent, a token
            // is derived from the local description of the service. A failed lookup or
            // TransportException is logged and leaves the token null.
            if (isTransportAuthenticationSupported(delegate) && accessToken == null) {
                try {
                    Description svc = null;
                    try {
                        svc = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter(
                                service.getSid(), WhisperLinkUtil.getLocalDevice(false)));
                    } catch (Exception ex) {
                        Log.warning(TAG, "quickDescriptionLookup failed.", ex);
                    }
                    if (svc == null) {
                        Log.error(TAG, "Skipping authToken. Failed to create Description during " +
                                        "writeConnectionHeaders for service "
                                + service.getSid());
                    } else {
                        if (PlatformManager.getPlatformManager().isFeatureSupported(
                                SecureTransportFeature.class)) {
                            accessToken = PlatformManager.getPlatformManager()
                                    .getFeature(SecureTransportFeature.class)
                                    .getInternalAuthToken(svc);
                        }
                        Log.debug(TAG, "Set up internal route auth token:" + (accessToken != null));
                    }
                } catch (TransportException e) {
                    Log.warning(TAG, "cannot generate auth token for internal route", e);
                }
            }
        } else {
            Log.error(  TAG, "Attempting to change header values incorrectly.");
        }
    }

    /**
     * Copies only the parent's direct-connection info into the reply headers. It must run before
     * the first write or flush, since checkAndWrite sends those headers once.
     */
    public void writeResponseHeaders(TWhisperLinkTransport parent) {
        if (directAppConnectionRequest) {
            setDirectAppConnectionInfoResponse(parent.getDirectAppConnectionInfo());
        }
    }

    /**
     * True only for a delegate that implements AuthenticationFeature and reports that
     * authentication is supported.
     */
    protected static boolean isTransportAuthenticationSupported(Transport t) {
        Log.debug(TAG, "isAuthenticationFeatureTransport - transport:" + t);
        return t instanceof AuthenticationFeature
               && ((AuthenticationFeature) t).isAuthenticationSupported();
    }

    @Override
    public String getPeerAppId() {
        return delegate.getPeerAppId();
    }

    /**
     * On the client, set this before open() so initHeaders sends the request header; on the
     * server, serverOpenResponse sets it from the request.
     */
    public void setDirectAppConnectionRequest(boolean directAppConnectionRequest) {
        this.directAppConnectionRequest = directAppConnectionRequest;
    }

    public boolean isDirectAppConnectionRequested() {
        return this.directAppConnectionRequest;
    }

    /**
     * Stored as a reply header that the client's checkAndRead reads when it asked for a direct
     * connection.
     */
    public void setDirectAppConnectionInfoResponse(String directAppConnectionInfo) {
        setResponseHeader(HTTP_RESPONSE_DIRECT_APP_CONNECTION_INFO, directAppConnectionInfo);
    }

    /**
     * On the client, filled from the server's reply after the first read; on the server, holds
     * only what writeConnectionHeaders copied.
     */
    public String getDirectAppConnectionInfo() {
        return this.directAppConnectionInfo;
    }
}
