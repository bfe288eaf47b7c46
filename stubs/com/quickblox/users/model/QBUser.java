// Stand-in for the QuickBlox SDK (not served by any registry): a user of the video-call
// service, kept in-process by QBUsers.
package com.quickblox.users.model;

import java.io.Serializable;

/**
 * Holds an id, login and password; the password is left out of equals, hashCode and toString, so a
 * password-less copy still equals its stored user.
 */
public class QBUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String login;
    private String password;

    public QBUser() {
    }

    public QBUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Users are equal when their ids and logins are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QBUser)) {
            return false;
        }
        QBUser other = (QBUser) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (login == null ? other.login == null : login.equals(other.login));
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (login == null ? 0 : login.hashCode());
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login=" + login + "}";
    }
}
