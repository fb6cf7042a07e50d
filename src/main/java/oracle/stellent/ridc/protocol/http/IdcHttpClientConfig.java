package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * The settings of an IdcHttpClient; its connection string is the URL that requests are posted
 * to, such as http://host:port/idcplg.
 */
public class IdcHttpClientConfig extends IdcClientConfig {
}
