/*
 * Holds the id of a project, which must be non-null and non-empty. The public constructor checks
 * the id before storing it, and the private setter keeps it unchanged afterwards. Equality,
 * hashing and printing use the id alone.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

/**
 * Project a v3 token is scoped to, named by its id. The public constructor rejects a null or empty
 * id.
 */
public class Project {

    private String mId;

    private Project() {}

    public Project(final String pId) {
        this();
        // An empty id fails like null: new Project("") throws IllegalArgumentException.
        if (pId == null || pId.isEmpty()) {
            throw new IllegalArgumentException("Null or empty project id not allowed.");
        }
        setId(pId);
    }

    public String getId() {
        return mId;
    }

    private void setId(final String pId) {
        mId = pId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison: a subclass instance never equals a Project.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Project other = (Project) obj;
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!mId.equals(other.mId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "id [" + mId + "]";
    }

}
