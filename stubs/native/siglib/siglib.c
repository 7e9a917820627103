/*
 * Stand-in for the native engine "siglib" (Java side com.telrerix.Siglib, subclassed by
 * CksNativeLibrary) and for the provider's servers behind it. Only the natives the Java code
 * calls are here. The stand-in keeps what it answers with (the account name, mcc / mnc,
 * addresses, the cached VPN addresses) and answers through the Java callbacks, as virtual calls on
 * the instance (so the subclass's overrides run), on the calling thread:
 *   connectAuthServer  -> EAuthenticationError without credentials, else ERegistering, then the
 *                         provider's dialer settings, then RegistrationCompleted (registered:
 *                         IsReady is true afterwards); then, when a balance URL is set (below), it
 *                         hands it over: receivedBalanceURL
 *                         The dialer settings: UseCashedAuthSettings when the last-update time the
 *                         client gave in setCredentials is the time of the settings this server
 *                         last handed out (the client hands its cache back: setCachedAttributes);
 *                         else usingNewAuthSettings with one VPN address (127.0.0.1), the dialer
 *                         name, IVR number and "|"-separated footer lines set by the system
 *                         properties siglib.dialer.name, siglib.dialer.ivr, siglib.dialer.footer,
 *                         else the environment variables SIGLIB_DIALER_NAME, SIGLIB_DIALER_IVR,
 *                         SIGLIB_DIALER_FOOTER (unset ones go over empty), the current time as the
 *                         settings' time, and empty or zero elsewhere
 *   CallToNumber       -> ECalling, ERinging, ECallEstablished (the far end answers)
 *   AcceptCall         -> ECallEstablished
 *   CancelCall         -> ERegistered
 *   SendRtp            -> the far end echoes the packet through receivedRtp with rising ids
 *   SilentPacket       -> the same as SendRtp (the far end hears the silent frame too)
 *   RequestBalanceUrl  -> receivedBalanceURL(url), the url set by the system property
 *                         siglib.balance.url or else the environment variable SIGLIB_BALANCE_URL
 *                         (pointing at this machine); balanceURLRequestTimeout when neither is set
 *   Get*               -> this stand-in's own version numbers and the addresses it was given
 *   EncryptDecryptAndReturnValue -> value xor key (key cycled; an empty key leaves it as it is)
 *   onExit             -> forgets all (but the time of the settings last handed out: the
 *                         server's, not the session's)
 * State is kept in static variables: one engine per process.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* DialerState codes (com.telrerix.DialerState) */
#define STATE_AUTHENTICATION_ERROR 2
#define STATE_REGISTERING 3
#define STATE_REGISTERED 4
#define STATE_CALLING 6
#define STATE_RINGING 7
#define STATE_CALL_ESTABLISHED 9

/* This stand-in's own version numbers */
#define COMPONENT_VERSION 1
#define AUTH_PROTOCOL_VERSION "1"
#define VPN_PROTOCOL_VERSION 1

/* What the stand-in server hands out on registration */
#define KEEP_ALIVE_SECONDS 30
#define SERVER_DOMAIN "localhost"
static const unsigned char server_address[4] = { 127, 0, 0, 1 };
static const unsigned char session_key[16] = {
	1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16
};

struct kept_bytes {
	unsigned char *data;
	int length;
};

static char *username, *mcc, *mnc;
static struct kept_bytes auth_ips, dns_ips, cached_vpn_ips;
static int registered;
static int next_packet_id;
static jlong offered_settings_time;
/* The server's: init and onExit leave it. */
static jlong settings_time;

static void drop_string(char **s)
{
	free(*s);
	*s = NULL;
}

static void keep_string(JNIEnv *env, jstring value, char **s)
{
	const char *chars;

	drop_string(s);
	if (value == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	if (chars == NULL)
		return;
	*s = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void drop_bytes(struct kept_bytes *b)
{
	free(b->data);
	b->data = NULL;
	b->length = 0;
}

static void keep_bytes(JNIEnv *env, jbyteArray value, struct kept_bytes *b)
{
	drop_bytes(b);
	if (value == NULL)
		return;
	b->length = (*env)->GetArrayLength(env, value);
	if (b->length == 0)
		return;
	b->data = malloc(b->length);
	(*env)->GetByteArrayRegion(env, value, 0, b->length, (jbyte *) b->data);
}

static void forget_all(void)
{
	drop_string(&username);
	drop_string(&mcc);
	drop_string(&mnc);
	drop_bytes(&auth_ips);
	drop_bytes(&dns_ips);
	drop_bytes(&cached_vpn_ips);
	registered = 0;
	next_packet_id = 0;
	offered_settings_time = 0;
}

/* The first 4-byte address of a list as "a.b.c.d", in the order its bytes were given. */
static jstring first_address(JNIEnv *env, const struct kept_bytes *b)
{
	char text[16] = "";

	if (b->length >= 4)
		snprintf(text, sizeof text, "%u.%u.%u.%u",
			b->data[0], b->data[1], b->data[2], b->data[3]);
	return (*env)->NewStringUTF(env, text);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);

	if (array != NULL && length > 0)
		(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
	return array;
}

static jstring new_string(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s != NULL ? s : "");
}

/* Calls the instance's UpdateDialerState(int, String); returns 0 when Java threw. */
static int update_state(JNIEnv *env, jobject thiz, int state, const char *message)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, "UpdateDialerState", "(ILjava/lang/String;)V");

	if (method == NULL)
		return 0;
	(*env)->CallVoidMethod(env, thiz, method, (jint) state, new_string(env, message));
	return !(*env)->ExceptionCheck(env);
}

static void call_void(JNIEnv *env, jobject thiz, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");

	if (method != NULL)
		(*env)->CallVoidMethod(env, thiz, method);
}

/* The far end sends the packet straight back. */
static void echo_packet(JNIEnv *env, jobject thiz, jbyteArray packet)
{
	jclass cls;
	jmethodID method;
	jbyteArray copy;
	jbyte *bytes;
	int length;

	if (packet == NULL)
		return;
	length = (*env)->GetArrayLength(env, packet);
	bytes = (*env)->GetByteArrayElements(env, packet, NULL);
	if (bytes == NULL)
		return;
	copy = new_bytes(env, (const unsigned char *) bytes, length);
	(*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
	if (copy == NULL)
		return;

	cls = (*env)->GetObjectClass(env, thiz);
	method = (*env)->GetMethodID(env, cls, "receivedRtp", "([BII)V");
	if (method == NULL)
		return;
	(*env)->CallVoidMethod(env, thiz, method, copy, (jint) length, (jint) next_packet_id);
	next_packet_id = (next_packet_id + 1) & 0xFFFF;
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_init(JNIEnv *env, jobject thiz)
{
	forget_all();
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_onExit(JNIEnv *env, jobject thiz)
{
	forget_all();
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_setCredentials(JNIEnv *env, jobject thiz,
	jint client, jstring clientType, jstring osVersion, jstring model, jstring proxyIdentity,
	jstring mccText, jstring mncText, jint opcode, jstring user, jstring pass,
	jstring phoneNumber, jint cacheOpcode, jlong lastAuthUpdate, jint versionMajor,
	jint versionMinor, jstring fullVersion, jint connectivity, jboolean newAuthSettings,
	jint successProtocol, jboolean mccMncOverridden, jboolean customAuth, jboolean cacheAllowed)
{
	keep_string(env, user, &username);
	keep_string(env, mccText, &mcc);
	keep_string(env, mncText, &mnc);
	offered_settings_time = lastAuthUpdate;
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_setPlatinumOpcode(JNIEnv *env, jobject thiz,
	jint opcode)
{
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SetAddresses(JNIEnv *env, jobject thiz,
	jint authCount, jbyteArray authAddresses, jint dnsCount, jbyteArray dnsAddresses)
{
	keep_bytes(env, authAddresses, &auth_ips);
	keep_bytes(env, dnsAddresses, &dns_ips);
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SetAuthDomainResolved(JNIEnv *env, jobject thiz,
	jboolean resolved)
{
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_setCachedAttributes(JNIEnv *env, jobject thiz,
	jint vpnIpCount, jbyteArray vpnIps, jint udpCount, jbyteArray udpPorts,
	jint tcpCount, jbyteArray tcpPorts, jint tlsCount, jbyteArray tlsPorts,
	jboolean httpdSupported, jint httpdCount, jbyteArray httpdPorts,
	jstring frontDomain, jstring subDomain, jstring appDomain, jstring profileId, jstring name,
	jstring ivr, jstring footer)
{
	keep_bytes(env, vpnIps, &cached_vpn_ips);
}

/* A setting of the stand-in server: the system property, else the environment variable. */
static jstring setting(JNIEnv *env, const char *property, const char *variable)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get_property;
	jstring found;
	const char *value;

	if (system == NULL)
		return NULL;
	get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	if (get_property == NULL)
		return NULL;
	found = (*env)->CallStaticObjectMethod(env, system, get_property,
		(*env)->NewStringUTF(env, property));
	if ((*env)->ExceptionCheck(env) || found != NULL)
		return found;
	value = getenv(variable);
	return value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
}

static jstring balance_url(JNIEnv *env)
{
	return setting(env, "siglib.balance.url", "SIGLIB_BALANCE_URL");
}

static jstring dialer_setting(JNIEnv *env, const char *property, const char *variable)
{
	jstring value = setting(env, property, variable);

	return value != NULL || (*env)->ExceptionCheck(env) ? value : new_string(env, NULL);
}

/* Hands this server's dialer settings over, in the order of usingNewAuthSettings: VPN addresses,
 * UDP, TCP, TLS ports, httpd handshake and ports, three domains, profile, name, IVR, the settings'
 * time, DNS and auth addresses, footer, language, ISO. */
static void hand_settings(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, "usingNewAuthSettings",
		"(I[BI[BI[BI[BZI[BLjava/lang/String;Ljava/lang/String;Ljava/lang/String;"
		"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JI[BI[BLjava/lang/String;"
		"Ljava/lang/String;Ljava/lang/String;)V");
	jbyteArray vpn = new_bytes(env, server_address, sizeof server_address);
	jbyteArray none = new_bytes(env, NULL, 0);
	jstring empty = new_string(env, NULL);
	jstring name, ivr, footer;
	struct timespec now;
	jlong millis;

	if (method == NULL || vpn == NULL || none == NULL || empty == NULL)
		return;
	name = dialer_setting(env, "siglib.dialer.name", "SIGLIB_DIALER_NAME");
	ivr = dialer_setting(env, "siglib.dialer.ivr", "SIGLIB_DIALER_IVR");
	footer = dialer_setting(env, "siglib.dialer.footer", "SIGLIB_DIALER_FOOTER");
	if (name == NULL || ivr == NULL || footer == NULL)
		return;
	clock_gettime(CLOCK_REALTIME, &now);
	millis = (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
	/* always a new time, even within the same millisecond */
	settings_time = millis > settings_time ? millis : settings_time + 1;
	(*env)->CallVoidMethod(env, thiz, method,
		(jint) 1, vpn, (jint) 0, none, (jint) 0, none, (jint) 0, none, JNI_FALSE, (jint) 0, none,
		empty, empty, empty, empty, name, ivr, settings_time, (jint) 0, none, (jint) 0, none,
		footer, empty, empty);
}

static void call_balance_url(JNIEnv *env, jobject thiz, jstring url)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, "receivedBalanceURL", "(Ljava/lang/String;)V");

	if (method != NULL)
		(*env)->CallVoidMethod(env, thiz, method, url);
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_connectAuthServer(JNIEnv *env, jobject thiz)
{
	jclass cls;
	jmethodID method;
	jbyteArray key, server, report;
	jstring url;

	if (username == NULL || username[0] == '\0') {
		registered = 0;
		update_state(env, thiz, STATE_AUTHENTICATION_ERROR, "No account");
		return;
	}
	if (!update_state(env, thiz, STATE_REGISTERING, ""))
		return;
	if (settings_time != 0 && offered_settings_time == settings_time)
		call_void(env, thiz, "UseCashedAuthSettings");
	else
		hand_settings(env, thiz);
	if ((*env)->ExceptionCheck(env))
		return;

	key = new_bytes(env, session_key, sizeof session_key);
	server = new_bytes(env, server_address, sizeof server_address);
	report = new_bytes(env, NULL, 0);
	if (key == NULL || server == NULL || report == NULL)
		return;
	cls = (*env)->GetObjectClass(env, thiz);
	method = (*env)->GetMethodID(env, cls, "RegistrationCompleted",
		"([BI[BI[BIZIZLjava/lang/String;ZLjava/lang/String;Ljava/lang/String;)V");
	if (method == NULL)
		return;
	registered = 1;
	/* session key, server address (1 address), no report address, reporting off, keep-alive,
	 * no TLS, domain, domain reachable, and the mcc / mnc the client gave */
	(*env)->CallVoidMethod(env, thiz, method,
		key, (jint) sizeof session_key, server, (jint) 1, report, (jint) 0, JNI_FALSE,
		(jint) KEEP_ALIVE_SECONDS, JNI_FALSE, new_string(env, SERVER_DOMAIN), JNI_TRUE,
		new_string(env, mcc), new_string(env, mnc));
	if (!(*env)->ExceptionCheck(env) && (url = balance_url(env)) != NULL)
		call_balance_url(env, thiz, url);
}

JNIEXPORT jboolean JNICALL Java_com_telrerix_Siglib_IsReady(JNIEnv *env, jobject thiz)
{
	return registered ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_CallToNumber(JNIEnv *env, jobject thiz,
	jstring number)
{
	next_packet_id = 0;
	if (!update_state(env, thiz, STATE_CALLING, ""))
		return;
	if (!update_state(env, thiz, STATE_RINGING, ""))
		return;
	update_state(env, thiz, STATE_CALL_ESTABLISHED, "");
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_AcceptCall(JNIEnv *env, jobject thiz)
{
	next_packet_id = 0;
	update_state(env, thiz, STATE_CALL_ESTABLISHED, "");
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_CancelCall(JNIEnv *env, jobject thiz)
{
	update_state(env, thiz, STATE_REGISTERED, "");
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SetHold(JNIEnv *env, jobject thiz, jboolean hold)
{
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SetMute(JNIEnv *env, jobject thiz, jboolean mute)
{
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SendDtmf(JNIEnv *env, jobject thiz, jint digit)
{
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SendRtp(JNIEnv *env, jobject thiz,
	jbyteArray packet)
{
	echo_packet(env, thiz, packet);
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_SilentPacket(JNIEnv *env, jobject thiz,
	jbyteArray packet)
{
	echo_packet(env, thiz, packet);
}

JNIEXPORT void JNICALL Java_com_telrerix_Siglib_RequestBalanceUrl(JNIEnv *env, jobject thiz)
{
	jstring url = balance_url(env);

	if ((*env)->ExceptionCheck(env))
		return;
	if (url == NULL)
		call_void(env, thiz, "balanceURLRequestTimeout");
	else
		call_balance_url(env, thiz, url);
}

JNIEXPORT jint JNICALL Java_com_telrerix_Siglib_GetComponentVersion(JNIEnv *env, jobject thiz)
{
	return COMPONENT_VERSION;
}

JNIEXPORT jstring JNICALL Java_com_telrerix_Siglib_GetAuthProtocolVersion(JNIEnv *env,
	jobject thiz)
{
	return new_string(env, AUTH_PROTOCOL_VERSION);
}

JNIEXPORT jint JNICALL Java_com_telrerix_Siglib_GetVpnProtocolVersion(JNIEnv *env, jobject thiz)
{
	return VPN_PROTOCOL_VERSION;
}

JNIEXPORT jstring JNICALL Java_com_telrerix_Siglib_GetAuthAddress(JNIEnv *env, jobject thiz)
{
	return first_address(env, &auth_ips);
}

JNIEXPORT jstring JNICALL Java_com_telrerix_Siglib_GetVpnAddress(JNIEnv *env, jobject thiz)
{
	return first_address(env, &cached_vpn_ips);
}

JNIEXPORT jstring JNICALL Java_com_telrerix_Siglib_GetDnsAddress(JNIEnv *env, jobject thiz)
{
	return first_address(env, &dns_ips);
}

JNIEXPORT jstring JNICALL Java_com_telrerix_Siglib_EncryptDecryptAndReturnValue(JNIEnv *env,
	jobject thiz, jstring value, jstring key)
{
	const jchar *key_chars = NULL;
	jchar *chars;
	jstring result;
	int length, key_length = 0, i;

	if (value == NULL)
		return NULL;
	length = (*env)->GetStringLength(env, value);
	chars = malloc((length + 1) * sizeof(jchar));
	if (chars == NULL)
		return NULL;
	(*env)->GetStringRegion(env, value, 0, length, chars);
	if (key != NULL)
		key_length = (*env)->GetStringLength(env, key);
	if (key_length > 0) {
		key_chars = (*env)->GetStringChars(env, key, NULL);
		if (key_chars != NULL) {
			for (i = 0; i < length; i++)
				chars[i] ^= key_chars[i % key_length];
			(*env)->ReleaseStringChars(env, key, key_chars);
		}
	}
	result = (*env)->NewString(env, chars, length);
	free(chars);
	return result;
}
