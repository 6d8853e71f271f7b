/*
 * Lists the phases of authorization key generation; each constant overrides toString with a
 * readable phrase, while name() and valueOf still use the constant identifiers. Because of this,
 * valueOf(state.toString()) does not round-trip and throws IllegalArgumentException.
 */
package com.ixrero.mtproto.service.network;

public enum AuthKeyGenerationState {
    UNKNOWN {
        @Override
        public String toString() {
            return "unknown state";
        }
    },
    WAIT_PQ {
        @Override
        public String toString() {
            return "waiting response on PQ request";
        }
    },
    FACTORIZATION {
        @Override
        public String toString() {
            return "factorization";
        }
    },
    WAIT_DHPARAMS {
        @Override
        public String toString() {
            return "waiting response on DH params request";
        }
    },
    WAIT_DH_GEN {
        @Override
        public String toString() {
            return "waiting response on DH generation";
        }
    },
    FAIL {
        @Override
        public String toString() {
            return "auth key generation failed";
        }
    },
    DONE {
        @Override
        public String toString() {
            return "generation done";
        }
    }
}
