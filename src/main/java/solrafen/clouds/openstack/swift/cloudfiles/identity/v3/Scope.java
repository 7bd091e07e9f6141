/*
 * Names the project that an identity request is scoped to. The private constructor and setter
 * leave the nested builder as the only way to create and fill one. Equality, hashing and the text
 * form depend only on the project.
 */
package solrafen.clouds.openstack.swift.cloudfiles.identity.v3;

public class Scope {

    private Project mProject;

    private Scope() {}

    public Project getProject() {
        return mProject;
    }

    private void setProject(final Project pProject) {
        mProject = pProject;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mProject == null) ? 0 : mProject.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Scope other = (Scope) obj;
        if (mProject == null) {
            if (other.mProject != null) {
                return false;
            }
        } else if (!mProject.equals(other.mProject)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "project [" + mProject + "]";
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fills one hidden Scope. build returns it and clears the reference, so each builder serves a
     * single build. A later withProject on the same builder throws NullPointerException.
     */
    public static class Builder {

        private Scope mDelegate;

        private Builder() {
            this(new Scope());
        }

        private Builder(final Scope pDelegate) {
            mDelegate = pDelegate;
        }

        public Scope build() {
            final Scope tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * Calling this again replaces the project rather than adding a second one.
         */
        public Builder withProject(final Project pProject) {
            mDelegate.setProject(pProject);
            return this;
        }

    }

}
