/*
 * Reports completion fractions; Wrapper maps a sub-task's 0 to 1 progress into a slice of an outer
 * listener's range.
 */
package net.dorneto.inceptus.util;

public interface IProgressListener {

    /**
     * Indicate progress.
     * @param pct A double in range [0,1] signifying the percent completion.
     */
    public void progress(double pct);

    public static class Wrapper implements IProgressListener {
        private IProgressListener wrappee;
        private double offset, frac;

        protected Wrapper(IProgressListener wrappee, double offset, double frac) {
            this.wrappee = wrappee;
            this.offset = offset;
            this.frac = frac;
        }

        @Override
        public void progress(double pct) {
            // Example: offset 0.5 and frac 0.25 turn 0.4 into 0.6, so the sub-task spans 0.5 to
            // 0.75.
            wrappee.progress(pct * frac + offset);
        }

        public static Wrapper create(IProgressListener listener, double offset,
                double frac) {
            // A null listener yields a null wrapper, so a missing listener stays missing when
            // nested.
            if (listener == null) return null;
            return new Wrapper(listener, offset, frac);
        }
    }

}
