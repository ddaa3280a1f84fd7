/*
 * Works out at construction which proxies a connection to an address may use, then tracks progress
 * through them. A URI with no host gets a direct connection only. Otherwise the address's
 * proxySelector is asked, falling back to direct when it throws IllegalArgumentException or
 * returns null or an empty list. hasNext reports whether proxies or pending routes remain.
 */
package unnamed;

import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class ProxyRouteSelector
{
    public final ProxyAddress address;
    public final ConnectionPool pool;
    public final CallContext call;
    public final boolean forWebSocket;
    public List proxies;
    public final ArrayList pendingRoutes;
    public int nextProxyIndex;

    public ProxyRouteSelector(ProxyAddress address, ConnectionPool pool, CallContext call, boolean forWebSocket) {
        // Calling getClass here and on the event listener throws NullPointerException early when
        // either is null.
        pool.getClass();
        this.address = address;
        this.pool = pool;
        this.call = call;
        this.forWebSocket = forWebSocket;
        this.proxies = EmptyListHolder.EMPTY;
        this.pendingRoutes = new ArrayList();
        Request url = address.url;
        call.eventListener.getClass();
        URI uri = url.toUri();
        List selected;
        if(uri.getHost() == null) {
            selected = ListUtils.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
        } else {
            List<Proxy> proxyList = null;
            try {
                proxyList = address.proxySelector.select(uri);
            } catch (IllegalArgumentException ignored) {
                // unusable URI: fall back to a direct connection
            }

            if(proxyList != null && !proxyList.isEmpty()) {
                selected = ListUtils.toImmutableList(proxyList);
            } else {
                selected = ListUtils.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
            }
        }

        this.proxies = selected;
        // Starting at 0 makes iteration begin at the first selected proxy.
        this.nextProxyIndex = 0;
        this.call.eventListener.getClass();
        this.proxies.getClass();
    }

    public final boolean hasNext() {
        boolean hasMore;
        // Example: two proxies, index 2 and no pending routes gives false. Any pending route keeps
        // the result true after the proxies run out.
        if(this.nextProxyIndex >= this.proxies.size() && this.pendingRoutes.isEmpty()) {
            hasMore = false;
        } else {
            hasMore = true;
        }

        return hasMore;
    }
}
