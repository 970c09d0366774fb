package com.fentenex.core.model;

import java.util.List;

/**
 * A page of games as posted by DataManager: the games, the page number asked for and whether the
 * page came from a pull to refresh.
 */
public class Games {

    private List<Game> games;
    private int pageNumber;
    private boolean isPulled;

    public Games(List<Game> games, int pageNumber, boolean isPulled) {
        this.games = games;
        this.pageNumber = pageNumber;
        this.isPulled = isPulled;
    }

    public List<Game> getGames() {
        return games;
    }
}
