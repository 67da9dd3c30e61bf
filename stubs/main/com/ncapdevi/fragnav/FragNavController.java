// Stand-in for the fragment navigation library (one fragment stack per bottom-bar tab), which is
// not served here: only what MainActivity calls (newBuilder ... build, switchTab, pushFragment,
// popFragment, clearStack, getCurrentStack) and the two listener interfaces it implements.
// Each tab has its own stack; its root is made lazily by RootFragmentListener.getRootFragment the
// first time the tab is shown. Only the top of the current tab's stack is attached in the
// container: the other fragments stay added but detached, so their state is kept and their views
// are made again (onViewCreated, onResume) when they come back. Every transaction is committed at
// once, so the FragmentManager matches the stacks when a call returns. Stacks are not saved or
// restored: after a re-creation the navigator starts fresh.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class FragNavController {

    /** What changed the shown fragment. */
    public enum TransactionType {
        PUSH,
        POP,
        CLEAR
    }

    /** Told after each change of the shown fragment. */
    public interface TransactionListener {
        /** After pushFragment, popFragment or clearStack, with the fragment now shown. */
        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);

        /** After switchTab, with the fragment now shown and the new tab index. */
        void onTabTransaction(Fragment fragment, int index);
    }

    /** Makes the root fragment of a tab. */
    public interface RootFragmentListener {
        /** The root fragment for the tab index, 0 to rootFragmentCount - 1; must not be null. */
        Fragment getRootFragment(int position);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final RootFragmentListener rootListener;
    private final TransactionListener transactionListener;
    private final List<Stack<Fragment>> stacks;
    private int currentTab = -1;
    private int tagCounter;

    private FragNavController(Builder builder) {
        this.fragmentManager = builder.fragmentManager;
        this.containerId = builder.containerId;
        this.rootListener = builder.rootListener;
        this.transactionListener = builder.transactionListener;
        this.stacks = new ArrayList<>(builder.rootCount);
        for (int i = 0; i < builder.rootCount; i++) {
            stacks.add(new Stack<>());
        }
        if (builder.savedInstanceState != null) {
            removeRestoredFragments();
        }
    }

    /**
     * savedInstanceState is the activity's; when not null, fragments that the FragmentManager
     * restored into the container are removed so the navigator starts fresh.
     */
    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    /**
     * Shows the tab: the current fragment is detached and the top of the tab's stack attached,
     * making the tab's root first if the tab has never been shown. Switching to the tab already
     * shown does nothing. Then calls onTabTransaction.
     */
    public void switchTab(int index) {
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detachCurrent(transaction);

        Stack<Fragment> stack = stacks.get(index);
        Fragment shown;
        if (stack.isEmpty()) {
            shown = rootListener.getRootFragment(index);
            transaction.add(containerId, shown, newTag(shown));
            stack.push(shown);
        } else {
            shown = stack.peek();
            transaction.attach(shown);
        }
        currentTab = index;
        commit(transaction);

        if (transactionListener != null) {
            transactionListener.onTabTransaction(shown, index);
        }
    }

    /**
     * Puts the fragment on top of the current tab's stack and shows it; the one below is detached
     * and comes back on popFragment. Then calls onFragmentTransaction(fragment, PUSH).
     */
    public void pushFragment(Fragment fragment) {
        Stack<Fragment> stack = stacks.get(currentTab);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        detachCurrent(transaction);
        transaction.add(containerId, fragment, newTag(fragment));
        stack.push(fragment);
        commit(transaction);

        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
    }

    /**
     * Removes the top of the current tab's stack and shows the one below it, then calls
     * onFragmentTransaction(shown, POP). Does nothing when the stack holds only its root (or no tab
     * is shown yet).
     */
    public void popFragment() {
        // With only the root left this returns quietly, unlike FragNav, which throws
        // UnsupportedOperationException.
        if (currentTab >= 0) {
            popTo(stacks.get(currentTab).size() - 1, TransactionType.POP);
        }
    }

    /**
     * Removes every fragment above the current tab's root and shows the root, then calls
     * onFragmentTransaction(root, CLEAR). Does nothing when only the root is there (or no tab is
     * shown yet).
     */
    public void clearStack() {
        if (currentTab >= 0) {
            popTo(1, TransactionType.CLEAR);
        }
    }

    // Removes fragments from the current tab's stack until keep are left (at least the root), shows
    // the new top and tells the listener; nothing happens when there is nothing to remove.
    private void popTo(int keep, TransactionType type) {
        Stack<Fragment> stack = stacks.get(currentTab);
        keep = Math.max(keep, 1);
        if (stack.size() <= keep) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > keep) {
            transaction.remove(stack.pop());
        }
        Fragment shown = stack.peek();
        transaction.attach(shown);
        commit(transaction);

        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(shown, type);
        }
    }

    /**
     * A copy of the current tab's stack, root first and the shown fragment last; null before any
     * tab has been shown.
     */
    public Stack<Fragment> getCurrentStack() {
        if (currentTab < 0) {
            return null;
        }
        Stack<Fragment> copy = new Stack<>();
        copy.addAll(stacks.get(currentTab));
        return copy;
    }

    private void detachCurrent(FragmentTransaction transaction) {
        if (currentTab >= 0 && !stacks.get(currentTab).isEmpty()) {
            transaction.detach(stacks.get(currentTab).peek());
        }
    }

    /**
     * Class name plus a bracketed counter, e.g. "com.x.LogListFragment[1]": it contains the class
     * name, and no tag is a substring of another.
     */
    private String newTag(Fragment fragment) {
        return fragment.getClass().getName() + "[" + (tagCounter++) + "]";
    }

    private void commit(FragmentTransaction transaction) {
        // Runs at once; allowing state loss only matters after onSaveInstanceState, and the
        // stacks are not restored anyway.
        transaction.commitNowAllowingStateLoss();
    }

    private void removeRestoredFragments() {
        FragmentTransaction transaction = null;
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment.getId() == containerId) {
                if (transaction == null) {
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.remove(fragment);
            }
        }
        if (transaction != null) {
            commit(transaction);
        }
    }

    /** Collects the settings for a FragNavController; rootFragmentListener is required. */
    public static final class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private RootFragmentListener rootListener;
        private int rootCount;
        private TransactionListener transactionListener;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        /** Told after each change; may be left unset. */
        public Builder transactionListener(TransactionListener listener) {
            this.transactionListener = listener;
            return this;
        }

        /** Makes the root fragments of the rootFragmentCount tabs (indices 0 to count - 1). */
        public Builder rootFragmentListener(RootFragmentListener listener, int rootFragmentCount) {
            this.rootListener = listener;
            this.rootCount = rootFragmentCount;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
