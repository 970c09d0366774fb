package com.fentenex.core.model;

/**
 * The owner of a moment feed, parsed by Gson from API/feed/GetMoment's "owner" and posted on the
 * EventBus. No screen reads its content yet, so it maps no fields.
 */
public class MomentOwnerItem {
}
