package com.fentenex.core.model;

import java.io.Serializable;

/**
 * A game of the games list, parsed by Gson from API/Games/GetGames. No screen reads its fields
 * yet, so it maps none.
 */
public class Game implements Serializable {

    private static final long serialVersionUID = 1L;
}
