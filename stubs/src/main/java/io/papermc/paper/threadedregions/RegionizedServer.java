/* Stand-in for the Paper API: Folia's region server; its presence marks a Folia runtime. */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
