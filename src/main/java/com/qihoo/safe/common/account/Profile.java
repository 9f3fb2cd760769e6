/*
 * Holds a user's account profile as public fields and moves it around as JSON: the Gson built by
 * gson() writes only @Expose fields, and that JSON string is all that parcel writing and CREATOR
 * reading exchange. The presence checks treat empty strings, zero numbers and Gender.OTHERS as
 * unset, and getDisplayName picks the first present item among nickname, full name, email and
 * phone number. equals and hashCode both cover all fourteen fields, avatar included.
 */
package com.qihoo.safe.common.account;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.Phonenumber;

public class Profile implements Parcelable {

    @Expose
    @SerializedName("id")
    public String id = "";
    @Expose
    @SerializedName("email")
    public String email = "";
    /**
     * A value of 0 here, or in nationalNumber, means no phone number, because hasPhoneNumber needs
     * both to be non-zero.
     */
    @Expose
    @SerializedName("country_code")
    public int countryCode = 0;
    @Expose
    @SerializedName("nationalNumber")
    public long nationalNumber = 0;
    @Expose
    @SerializedName("first_name")
    public String firstName = "";
    @Expose
    @SerializedName("last_name")
    public String lastName = "";
    @Expose
    @SerializedName("nick_name")
    public String nickname = "";
    @Expose
    @SerializedName("country")
    public String country = "us";
    @Expose
    @SerializedName("language")
    public String language = "en-US";
    @Expose
    @SerializedName("birthday")
    public long birthday = 0L;
    /**
     * OTHERS is both the default and what hasGender treats as not set.
     */
    @Expose
    @SerializedName("gender")
    public Gender gender = Gender.OTHERS;

    @Expose
    @SerializedName("status")
    public FriendshipStatus friendship = FriendshipStatus.NA;

    public Bitmap avatar = null;
    @Expose
    @SerializedName("avatarHash")
    public String avatarHash = "";

    /**
     * Gson uses this no-arg constructor when reading, so fields absent from the JSON keep the
     * defaults above.
     */
    public Profile() {

    }

    /**
     * Copies field by field; the avatar Bitmap reference is shared, not duplicated.
     */
    protected Profile(Profile other) {
        this.id = other.id;
        this.email = other.email;
        this.countryCode = other.countryCode;
        this.nationalNumber = other.nationalNumber;
        this.firstName = other.firstName;
        this.lastName = other.lastName;
        this.nickname = other.nickname;
        this.country = other.country;
        this.language = other.language;
        this.birthday = other.birthday;
        this.gender = other.gender;
        this.friendship = other.friendship;
        this.avatar = other.avatar;
        this.avatarHash = other.avatarHash;
    }

    public int describeContents() {
        // Returns 0 because the parcel holds only a string, with no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The whole profile travels as one JSON string, so CREATOR must read exactly one string
        // back.
        out.writeString(gson().toJson(this));
    }

    protected String toJson() {
        return gson().toJson(this);
    }

    protected static Profile fromJson(String json) {
        return gson().fromJson(json, Profile.class);
    }

    static Gson gson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return gson().fromJson(in.readString(), Profile.class);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public String toString() {
        return "Profile{" +
                "id='" + id + '\'' +
                ", email='" + email + '\'' +
                ", countryCode=" + countryCode +
                ", nationalNumber=" + nationalNumber +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", nickname='" + nickname + '\'' +
                ", country='" + country + '\'' +
                ", language='" + language + '\'' +
                ", birthday=" + birthday +
                ", gender=" + gender +
                ", friendship=" + friendship +
                ", avatar=" + avatar +
                ", avatarHash='" + avatarHash + '\'' +
                '}';
    }

    public boolean equals(Object other) {
        if (other == null) return false;
        if (other instanceof Profile) {
            Profile otherProfile = (Profile) other;
            return Objects.equal(this.id, otherProfile.id)
                    && Objects.equal(this.email, otherProfile.email)
                    && Objects.equal(this.countryCode, otherProfile.countryCode)
                    && Objects.equal(this.nationalNumber, otherProfile.nationalNumber)
                    && Objects.equal(this.firstName, otherProfile.firstName)
                    && Objects.equal(this.lastName, otherProfile.lastName)
                    && Objects.equal(this.nickname, otherProfile.nickname)
                    && Objects.equal(this.country, otherProfile.country)
                    && Objects.equal(this.language, otherProfile.language)
                    && Objects.equal(this.birthday, otherProfile.birthday)
                    && Objects.equal(this.gender, otherProfile.gender)
                    && Objects.equal(this.avatar, otherProfile.avatar)
                    && Objects.equal(this.friendship, otherProfile.friendship)
                    && Objects.equal(this.avatarHash, otherProfile.avatarHash);
        }
        return false;
    }

    public int hashCode() {
        return Objects.hashCode(id, email, nationalNumber, countryCode,
                firstName, lastName, nickname, country,
                language, birthday, gender, avatar,
                friendship, avatarHash);
    }

    /**
     * With only one name part set, returns it alone; with both, joins them with a space, e.g.
     * "Ann" and "Lee" give "Ann Lee". When both are empty it returns firstName, which is then
     * empty or null.
     */
    public String getFormattedFullName() {
        if (Strings.isNullOrEmpty(lastName)) {
            return firstName;
        } else if (Strings.isNullOrEmpty(firstName)) {
            return lastName;
        } else {
            return String.format("%s %s", firstName, lastName);
        }
    }

    public String getFormattedPhoneNumber() {
        // Builds a libphonenumber PhoneNumber from the stored code and number and leaves the
        // formatting to AccountUtils.
        return AccountUtils.formatPhoneNumber(new Phonenumber.PhoneNumber().setCountryCode(this.countryCode).setNationalNumber(this.nationalNumber));
    }

    /**
     * 获取显示的名字：
     * 1. 昵称；
     * 2. 全名；
     * 3. 邮箱；
     * 4. 号码
     *
     * @return 显示的名字
     */
    public String getDisplayName() {
        // The phone number is the last fallback and is used without checking hasPhoneNumber, so a
        // profile with no name or email passes code 0 and number 0 to the formatter.
        return hasNickname() ? nickname :
                hasFullName() ? getFormattedFullName() :
                        hasEmail() ? email :
                                getFormattedPhoneNumber();
    }

    public String getNickname() {
        return nickname;
    }

    public boolean hasNickname() {
        return !Strings.isNullOrEmpty(nickname);
    }

    public boolean hasFullName() {
        // True if either name part is set, so getDisplayName only calls getFormattedFullName when
        // at least one part has text.
        return !Strings.isNullOrEmpty(firstName) || !Strings.isNullOrEmpty(lastName);
    }

    public boolean hasEmail() {
        return !Strings.isNullOrEmpty(email);
    }

    public boolean hasPhoneNumber() {
        // Both parts must be non-zero; e.g. country code 1 with national number 0 counts as no
        // phone number.
        return countryCode != 0 && nationalNumber != 0L;
    }

    public boolean hasBirthday() {
        return birthday != 0L;
    }

    public boolean hasGender() {
        return gender != Gender.OTHERS;
    }

    public enum Gender {OTHERS, MAN, WOMAN}

    public enum FriendshipStatus {NA, REQUEST_SENT, REQUEST_RECEIVED, CONFIRMED}
}
