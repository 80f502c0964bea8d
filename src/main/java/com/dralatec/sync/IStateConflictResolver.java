/*
 * Declares how a conflict between local, remote and base JSON states is settled: an implementation
 * reports a strategy and optional data through the callback instead of returning a value.
 */
package com.dralatec.sync;

import org.json.JSONObject;

public interface IStateConflictResolver {

    public enum ConflictResolveStrategy {
        REMOTE,
        LOCAL,
        CUSTOM
    }

    public interface IStateConflictResolverCallback {

        public void onResolve(ConflictResolveStrategy strategy, JSONObject data);
    }

    public void resolveConflict(JSONObject localState, JSONObject remoteState, JSONObject baseState, IStateConflictResolverCallback callback);

    /**
     * Both built-in resolvers call the callback at once with a fixed strategy and null data, and
     * this one is GrowSync's default.
     */
    public static IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {

        @Override
        public void resolveConflict(JSONObject localState, JSONObject remoteState, JSONObject baseState, IStateConflictResolverCallback callback) {
            callback.onResolve(ConflictResolveStrategy.REMOTE, null);
        }
    };

    public static IStateConflictResolver ResolveWithLocal = new IStateConflictResolver() {

        @Override
        public void resolveConflict(JSONObject localState, JSONObject remoteState, JSONObject baseState, IStateConflictResolverCallback callback) {
            callback.onResolve(ConflictResolveStrategy.LOCAL, null);
        }
    };
}
