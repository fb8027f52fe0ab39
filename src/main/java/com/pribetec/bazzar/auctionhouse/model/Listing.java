package com.pribetec.bazzar.auctionhouse.model;

/**
 * One auction listing as the backend reports it. The id is the backend's numeric id kept as text,
 * the seller is the seller's player name and the material is a Material name such as "DIAMOND".
 */
public record Listing(String id, String seller, String material, int amount, double price) {}
