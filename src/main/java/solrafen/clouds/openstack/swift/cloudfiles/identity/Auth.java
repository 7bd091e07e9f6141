package solrafen.clouds.openstack.swift.cloudfiles.identity;

// Common type for the authentication data carried by an IdentityRequest.
public interface Auth
{
    // MARKER INTERFACE //
}
