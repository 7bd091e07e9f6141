/*
 * Marks access control lists as Swift ones, adding nothing to the base Acl type.
 */
package solrafen.clouds.openstack.swift;

import solrafen.frameworks.acl.Acl;

public interface SwiftAcl extends Acl {
}
