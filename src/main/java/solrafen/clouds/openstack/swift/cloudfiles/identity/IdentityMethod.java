/*
 * Six named constants; their declaration order fixes each ordinal and the order values() returns.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity;

public enum IdentityMethod
{
    apiAccessKeyCredentials,

    passwordCredentials,

    apiKeyCredentials,

    identity,

    identityAccessKey,

    identityPassword
}
