package oracle.stellent.ridc.auth;

/**
 * The credentials that an IdcContext holds for its user; each protocol turns the kinds that it
 * knows into its own form.
 */
public interface Credentials
{
}
