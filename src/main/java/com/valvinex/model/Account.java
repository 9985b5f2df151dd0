/*
 * Holds one account row as DbModel reads it; the fields are set once in the constructor and never
 * changed.
 */
package com.valvinex.model;

public class Account {
    private long id;
    private String name;
    private String token;
    private int type;
    /**
     * True for the account DbModel marks as current; its updates leave at most one row marked.
     */
    private boolean defaultAccount;

    public Account(long id, String name, String token, int type, boolean defaultAccount) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.type = type;
        this.defaultAccount = defaultAccount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    /**
     * The drawable name of the head image: 1 guest, 2 Google, 4 Facebook, else an account of our
     * own.
     */
    public String getHeadImg() {
        // Type 0, which ValvinexRegistActivity registers with, falls to head_account.
        switch (type) {
            case 1:
                return "head_guest";
            case 2:
                return "head_google";
            case 4:
                return "head_facebook";
            default:
                return "head_account";
        }
    }
}
