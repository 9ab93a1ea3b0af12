package com.callanix.bot.human;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Delays knowledge before it reaches a decision.
 *
 * <p>{@link #submit} applies a reaction delay drawn from {@link SkillProfile};
 * {@link #poll} returns the newest fact whose delay has passed.</p>
 *
 * <p>Anything that bypasses this will reintroduce superhuman reaction time.</p>
 */
public final class ReactionQueue<T> {
    /**
     * seq records submission order, which can differ from the order in which delays mature.
     */
    private record Pending<T>(T value, long readyAtMs, long seq) {}
    private long nextSeq;
    private final Deque<Pending<T>> pending = new ArrayDeque<>();
    private final SkillProfile skill;
    private final HumanRandom rng;

    private long latestSeq = -1;
    private T latest;

    public ReactionQueue(SkillProfile skill, HumanRandom rng) {
        this.skill = skill;
        this.rng = rng;
    }

    /** Queue a fact stamped {@code now}. It becomes visible after a sampled
     *  reaction delay, unless a newer fact has already landed. */
    public void submit(T value, long nowMs) { submitUrgent(value, nowMs, 1.0); }

    /**
     * Like {@link #submit} but with an {@code urgency} multiplier applied to the
     * sampled reaction delay. The delay never drops below 90ms.
     */
    public void submitUrgent(T value, long nowMs, double urgency) {
        double base = rng.gaussianClamped(skill.reactionMeanMs, skill.reactionStdDevMs, 2.5);
        // The 90ms floor is applied after urgency. Example: base 250ms × 0.3 = 75ms, which becomes
        // 90ms.
        double delay = Math.max(90, base * urgency);
        pending.addLast(new Pending<>(value, nowMs + (long) delay, nextSeq++));
    }

    /** Latest fact that has matured past its reaction delay, or null. */
    public T poll(long nowMs) {
        // Only a NEWER fact may replace the current one. Without the sequence
        // guard a slow sample could mature after a fast one submitted later and
        // overwrite it with an older observation.
        for (Iterator<Pending<T>> it = pending.iterator(); it.hasNext(); ) {
            Pending<T> p = it.next();
            // Ready times are not in deque order, so the whole deque is scanned rather than
            // stopping at the first unready entry.
            if (p.readyAtMs() <= nowMs) {
                it.remove();
                if (p.seq() > latestSeq) {
                    latestSeq = p.seq();
                    latest = p.value();
                }
            }
        }
        // The latest fact is not consumed. It is returned again on every poll until a newer one
        // matures.
        return latest;
    }

    /**
     * Marks every sequence number issued so far as seen, so only facts submitted after the clear
     * can become latest.
     */
    public void clear() { pending.clear(); latest = null; latestSeq = nextSeq - 1; }
}
