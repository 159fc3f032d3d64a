/*
 * Supplies the one shared marker that InfinispanCache stores in place of a null value and maps
 * back to null when it reads. Its Externalizer writes no bytes and reads back that same shared
 * instance.
 */
package com.quadatro.quickee.cache.inifinispan;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

final class NullValue implements Serializable {
    
    private static final long serialVersionUID = 6104836300055942197L;
    
    /**
     * InfinispanCache tests for this exact object with ==, so a read must return this instance for
     * the null mapping to work.
     */
    static final NullValue NULL = new NullValue();
    
    private NullValue() {
        
    }
    
    public static class Externalizer implements Serializable {
        
        private static final long serialVersionUID = -6374308529927819177L;
        
        /**
         * The marker has no state, so nothing is written.
         */
        public void writeObject(final ObjectOutput output, final NullValue object) throws IOException {
        }
        
        public NullValue readObject(final ObjectInput input) throws IOException, ClassNotFoundException {
            // Returning the shared instance, not a new one, keeps the == check in
            // InfinispanCache.get true after the value is read back.
            return NULL;
        }
    }
    
}
