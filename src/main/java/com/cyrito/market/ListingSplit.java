/*
 * How a listing is split when an order buys part or all of it: the items bought, what the lister
 * is paid for them at the listing's own unit price, and the items and price left listed.
 */
package com.cyrito.market;

record ListingSplit(int purchased, double paid, int remaining, double remainingPrice) {
    static ListingSplit of(int listedAmount, double listingPrice, int wanted) {
        int purchased = Math.min(listedAmount, wanted);
        double paid = purchased == listedAmount ? listingPrice : listingPrice * purchased / listedAmount;
        return new ListingSplit(purchased, paid, listedAmount - purchased, listingPrice - paid);
    }
}
