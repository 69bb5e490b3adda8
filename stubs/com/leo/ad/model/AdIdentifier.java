// Stand-in for the maker's ad model AdIdentifier (com.leo.ad.model); the stand-in loader makes none.
package com.leo.ad.model;

public class AdIdentifier {
}
