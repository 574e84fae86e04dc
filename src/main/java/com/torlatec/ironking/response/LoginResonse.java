package com.torlatec.ironking.response;

import com.torlatec.ironking.model.SiteModel;

/**
 * The data of a login answer: the user and the site the user belongs to.
 */
public class LoginResonse {

    private UserBean user;
    private SiteModel site;

    public UserBean getUser() {
        return user;
    }

    public SiteModel getSite() {
        return site;
    }

    public static class UserBean {

        private String loginName;
        private String realName;

        public String getLoginName() {
            return loginName;
        }

        public String getRealName() {
            return realName;
        }
    }
}
