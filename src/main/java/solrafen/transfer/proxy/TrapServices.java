package solrafen.transfer.proxy;

/**
 * The proxy servers a session belongs to. The sessions of this back end read nothing from it.
 */
public class TrapServices {
}
