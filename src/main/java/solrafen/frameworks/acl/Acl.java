package solrafen.frameworks.acl;

/**
 * Access rights to set on a stored object or container; each storage back end has its own kind.
 */
public interface Acl {
}
