/*
 * Value object for a controlled dimension, made of a type, an id and an include-subordinates flag.
 * The copy methods return a new instance with only the id or only the flag changed. Equality and
 * hashing use type and id only, so two dimensions that differ just in includeSub are the same
 * element in a hash set.
 */
package kd.bos.permission.service.sod;

import java.util.Objects;

/**
 * 权限受控维度
 */
public class PermSodDimension {

    private String dimType;

    private long dimId;

    private boolean includeSub;

    public PermSodDimension(String dimType, long dimId, boolean includeSub) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.includeSub = includeSub;
    }

    protected PermSodDimension copy(long dimId){
        return new PermSodDimension(dimType, dimId, includeSub);
    }

    protected PermSodDimension copy(boolean includeSub){
        return new PermSodDimension(dimType, dimId, includeSub);
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    /**
     * includeSub is left out on purpose to match hashCode. Changing dimType or dimId on an
     * instance already held in a hashed collection changes its hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PermSodDimension that = (PermSodDimension) o;
        return dimId == that.dimId && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimType, dimId);
    }

}
