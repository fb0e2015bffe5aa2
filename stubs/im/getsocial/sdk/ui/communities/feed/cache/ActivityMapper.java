// Stand-in for the GetSocial SDK's activity cache lookup (SDK not served): the latest known
// activity for an id, or null.
package im.getsocial.sdk.ui.communities.feed.cache;

public interface ActivityMapper<K, V> {
    V map(K key);
}
