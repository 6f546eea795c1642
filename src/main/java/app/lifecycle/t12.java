/*
 * Groups the three settings of a hybrid encryption scheme into immutable holders: the key
 * agreement curve and hash in Kem, the point format as a plain int, and the data encryption key
 * template in Dem. Callers reach them through short accessors. For example, x().w().w() goes from
 * the Dem to its l22 template to the template's key type string.
 */
package app.lifecycle;

/**
 * Hybrid encryption parameters: w() gives the key agreement part (curve B(), hash C()), D() the
 * EC point format and x() the data encryption part, whose w() is the key template.
 */
public final class t12 {
    public final Kem kem;
    public final int pointFormat;
    public final Dem dem;

    public t12(Kem kem, int pointFormat, Dem dem) {
        this.kem = kem;
        this.pointFormat = pointFormat;
        this.dem = dem;
    }

    public Kem w() {
        return kem;
    }

    public int D() {
        return pointFormat;
    }

    public Dem x() {
        return dem;
    }

    public static final class Kem {
        public final int curveType;
        public final int hashType;

        public Kem(int curveType, int hashType) {
            this.curveType = curveType;
            this.hashType = hashType;
        }

        public int B() {
            return curveType;
        }

        public int C() {
            return hashType;
        }
    }

    public static final class Dem {
        public final l22 template;

        public Dem(l22 template) {
            this.template = template;
        }

        public l22 w() {
            return template;
        }
    }
}
