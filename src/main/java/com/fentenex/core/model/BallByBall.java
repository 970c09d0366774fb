package com.fentenex.core.model;

/**
 * The ball-by-ball commentary of a match as parsed from api/Matches/GetMatchBallByBall and posted
 * on the EventBus. No screen reads its content yet, so it maps no fields.
 */
public class BallByBall {
}
