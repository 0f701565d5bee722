/*
 * Turns server JSON responses into the app's entity objects, lists and maps, and fills the
 * logged-in user's info. Most of the parsers that take a string first pass the response through
 * checkError, which unwraps the "data" member of a success envelope or records errorMsg and
 * errorCode in shared static fields; they then copy named members into setters one entry at a
 * time. parseBorrowList and phraseAllChipDetail read the envelope themselves, so they never touch
 * those error fields. A JSONException stops a parser where it is, and the catch returns whatever
 * was built until then, so a result can be partly filled instead of missing.
 */
package com.f.newfreader.utils;

import android.text.TextUtils;

import com.f.newfreader.entities.AllChipDetailModel;
import com.f.newfreader.entities.CommentEntity;
import com.f.newfreader.entities.HaveBuyModel;
import com.f.newfreader.entities.OtherUserInfo;
import com.f.newfreader.entities.PeopleNearModel;
import com.f.newfreader.entities.ReplyEntity;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.entities.ShoppingEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Last error message from a failed response. checkError overwrites it only when a failure
     * envelope carries errorMsg, so it keeps an earlier value through later successes, and every
     * caller shares it.
     */
    public static String errorMsg;
    /**
     * Follows the same rules as errorMsg, filled from the errorCode member of the error object.
     */
    public static String errorCode;

    /**
     * Takes an array that has already been extracted instead of a response string, so no envelope
     * check happens here. A null array gives null, not an empty list. If entry k lacks a member,
     * the list returned holds entries 0 to k-1.
     */
    public static List<ShoppingEntity> parserShopping(JSONArray jar) {
        List<ShoppingEntity> list = null;
        try {
            if (jar != null) {
                list = new ArrayList<ShoppingEntity>();

                for (int i = 0; i < jar.length(); i++) {
                    // getJSONObject and getString throw JSONException when the element is not an
                    // object or the member is missing; getString turns numbers and other values
                    // into their string form.
                    JSONObject job = jar.getJSONObject(i);
                    ShoppingEntity spe = new ShoppingEntity();
                    spe.setReleaselibID(job.getString("releaselibID"));
                    spe.setBookPrice(job.getString("bookPrice"));
                    spe.setMemberprice(job.getString("memberprice"));
                    spe.setBookName(job.getString("bookName"));
                    spe.setBookAuthor(job.getString("bookAuthor"));
                    spe.setBookCoverPath(job.getString("bookCoverPath"));
                    spe.setAddTime(job.getString("addTime"));
                    list.add(spe);
                }

            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return list;
    }


    /**
     * Every member is read with getString and is required; only isAttention may be absent, and
     * then setAttention is not called. An error or empty response gives an empty list, not null.
     */
    public static List<OtherUserInfo> parserFoucus(String result) {
        List<OtherUserInfo> list = new ArrayList<OtherUserInfo>();

        try {
            // The cast expects data to be an array; any other JSON type raises ClassCastException,
            // which the JSONException catch below does not handle.
            JSONArray jar = (JSONArray) checkError(result);

            if (jar != null) {

                for (int i = 0; i < jar.length(); i++) {
                    JSONObject job = jar.getJSONObject(i);
                    OtherUserInfo ou = new OtherUserInfo();
                    if (job.has("isAttention")) {
                        // Only the exact string "1" counts as followed; "0", "true" or any other
                        // value gives false.
                        ou.setAttention("1".equals(job.getString("isAttention")));
                    }

                    ou.setUser_rank(job.getString("user_rank"));
                    ou.setUserId(job.getString("userId"));
                    ou.setUserName(job.getString("loginName"));
                    ou.setUserNick(job.getString("userNick"));
                    ou.setAvatar(job.getString("avatar"));
                    ou.setEmail(job.getString("mailbox"));
                    ou.setGender(job.getString("gender"));
                    ou.setMobileNo(job.getString("mobileNo"));
                    ou.setIntroduction(job.getString("introduction"));
                    list.add(ou);
                }

            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return list;
    }


    /**
     * Reads the same envelope as parserReply but maps smileId into the reply id and sets no
     * content, device or star, so those stay unset on a ReplyEntity from here.
     */
    public static List<ReplyEntity> parserSmile(String result) {

        List<ReplyEntity> replys = new ArrayList<ReplyEntity>();

        try {
            JSONArray jar = (JSONArray) checkError(result);

            if (jar != null) {

                for (int i = 0; i < jar.length(); i++) {
                    JSONObject job = jar.getJSONObject(i);
                    ReplyEntity reply = new ReplyEntity();
                    reply.setReplyId(job.getString("smileId"));
                    reply.setRecordId(job.getString("recordId"));
                    reply.setTime(job.getString("time"));
                    reply.setAvatar(job.getString("avatar"));
                    reply.setNickName(job.getString("nickName"));
                    reply.setUserName(job.getString("userName"));
                    reply.setUser_rank(job.getString("user_rank"));
                    replys.add(reply);
                }

            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return replys;
    }


    /**
     * Fills every ReplyEntity member, including content, DeviceOS and star; all ten members are
     * required for each entry.
     */
    public static List<ReplyEntity> parserReply(String result) {
        List<ReplyEntity> replys = new ArrayList<ReplyEntity>();

        try {
            JSONArray jar = (JSONArray) checkError(result);
            if (jar != null) {
                for (int i = 0; i < jar.length(); i++) {
                    JSONObject job = jar.getJSONObject(i);
                    ReplyEntity reply = new ReplyEntity();
                    reply.setReplyId(job.getString("replyId"));
                    reply.setRecordId(job.getString("recordId"));
                    reply.setContent(job.getString("content"));
                    reply.setDeviceOS(job.getString("DeviceOS"));
                    reply.setStar(job.getString("star"));
                    reply.setTime(job.getString("time"));
                    reply.setAvatar(job.getString("avatar"));
                    reply.setNickName(job.getString("nickName"));
                    reply.setUserName(job.getString("userName"));
                    reply.setUser_rank(job.getString("user_rank"));
                    replys.add(reply);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replys;
    }


    /**
     * Returns a non-null OtherUserInfo even when the response is an error or parsing fails, so the
     * return value alone does not show failure; only the members that were filled and checkError's
     * static fields tell.
     */
    public static OtherUserInfo parserOtherUserInfo(String result) {
        OtherUserInfo userinfo = new OtherUserInfo();
        try {
            JSONObject job = (JSONObject) checkError(result);
            if (job != null) {
                userinfo.setUserId(job.getString("userId"));
                userinfo.setAvatar(job.getString("avatar"));
                userinfo.setUserName(job.getString("userName"));
                userinfo.setUserNick(job.getString("userNick"));
                userinfo.setCollect(job.getString("collect"));
                userinfo.setFans(job.getString("fans"));
                // This call passes the string from attention; the boolean setAttention with
                // isAttention runs last, and both write to the same object.
                userinfo.setAttention(job.getString("attention"));
                // readNum is stored as the experience value.
                userinfo.setExperience(job.getString("readNum"));
                userinfo.setBookNum(job.getString("bookNum"));
                userinfo.setGender(job.getString("gender"));
                // myState goes through parserBookdetailComment. If it is missing, getJSONArray
                // throws here and neither the comments nor the boolean attention flag get set.
                List<CommentEntity> comments = parserBookdetailComment(job.getJSONArray("myState"));
                userinfo.setComments(comments);
                userinfo.setAttention("1".equals(job.getString("isAttention")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userinfo;
    }


    /**
     * Expects a non-null array: a null argument fails at jar.length() with a NullPointerException
     * that is not caught here. Unlike parserUserComment it does not read user_rank. Entries parsed
     * before a failing one are kept.
     */
    public static List<CommentEntity> parserBookdetailComment(JSONArray jar) {
        List<CommentEntity> booklist = new ArrayList<CommentEntity>();
        try {
            for (int i = 0; i < jar.length(); i++) {
                CommentEntity comment = new CommentEntity();
                JSONObject job = jar.getJSONObject(i);
                comment.setIsFavorite("1".equals(job.getString("isFavorite")));
                comment.setTime(job.getString("time"));
                comment.setRecordId(job.getString("recordId"));
                comment.setLoginName(job.getString("loginName"));
                comment.setType(job.getString("type"));
                comment.setTitle(job.getString("title"));
                comment.setStar(job.getString("star"));
                comment.setDeviceOS(job.getString("DeviceOS"));
                comment.setContent(job.getString("content"));
                comment.setReply(job.getString("reply"));
                comment.setSmileNum(job.getString("smileNum"));
                comment.setBookId(job.getString("bookId"));
                comment.setBookName(job.getString("bookName"));
                comment.setBookAuthor(job.getString("bookAuthor"));
                comment.setBookCoverPath(job.getString("bookCoverPath"));
                comment.setUserId(job.getString("userId"));
                comment.setUserName(job.getString("userName"));
                comment.setAvatar(job.getString("avatar"));
                comment.setUserNick(job.getString("userNick"));
                booklist.add(comment);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return booklist;
    }


    /**
     * Reads the same members as parserBookdetailComment plus user_rank, but starts from a response
     * string and unwraps it through checkError, returning an empty list for an error envelope.
     */
    public static List<CommentEntity> parserUserComment(String result) {
        List<CommentEntity> booklist = new ArrayList<CommentEntity>();
        try {
            JSONArray jar = (JSONArray) checkError(result);

            if (jar != null) {

                for (int i = 0; i < jar.length(); i++) {
                    CommentEntity comment = new CommentEntity();
                    JSONObject job = jar.getJSONObject(i);
                    comment.setUser_rank(job.getString("user_rank"));
                    // isFavorite is true only for the string "1".
                    comment.setIsFavorite("1".equals(job.getString("isFavorite")));
                    comment.setTime(job.getString("time"));
                    comment.setRecordId(job.getString("recordId"));
                    comment.setLoginName(job.getString("loginName"));
                    comment.setType(job.getString("type"));
                    comment.setTitle(job.getString("title"));
                    comment.setStar(job.getString("star"));
                    comment.setDeviceOS(job.getString("DeviceOS"));
                    comment.setContent(job.getString("content"));
                    comment.setReply(job.getString("reply"));
                    comment.setSmileNum(job.getString("smileNum"));
                    comment.setBookId(job.getString("bookId"));
                    comment.setBookName(job.getString("bookName"));
                    comment.setBookAuthor(job.getString("bookAuthor"));
                    comment.setBookCoverPath(job.getString("bookCoverPath"));
                    comment.setUserId(job.getString("userId"));
                    comment.setUserName(job.getString("userName"));
                    comment.setAvatar(job.getString("avatar"));
                    comment.setUserNick(job.getString("userNick"));
                    booklist.add(comment);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return booklist;
    }


    /**
     * Each map holds exactly the keys time and money with their raw string values; an error
     * response gives an empty list.
     */
    public static List<Map<String, String>> parserBuyList(String result) {
        List<Map<String, String>> buylist = new ArrayList<Map<String, String>>();
        try {
            JSONArray jar = (JSONArray) checkError(result);
            if (jar != null) {
                for (int i = 0; i < jar.length(); i++) {
                    Map<String, String> entity = new HashMap<String, String>();
                    JSONObject job = jar.getJSONObject(i);
                    entity.put("time", job.getString("time"));
                    entity.put("money", job.getString("money"));
                    buylist.add(entity);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buylist;
    }


    /**
     * Returns null when checkError yields nothing (empty input, error envelope or no data member),
     * but an empty list when the data array is empty, so callers must handle both. Every book made
     * here is marked as not local.
     */
    public static List<ShelfBook> parserBookshelf(String result) {
        List<ShelfBook> booklist = null;
        try {
            JSONArray jar = (JSONArray) checkError(result);
            if (jar != null) {
                booklist = new ArrayList<ShelfBook>();
                for (int i = 0; i < jar.length(); i++) {
                    ShelfBook be = new ShelfBook();
                    JSONObject job = jar.getJSONObject(i);
                    be.setBookId(job.getString("bookId"));
                    be.setBookName(job.getString("bookName"));
                    be.setBookPrice(job.getString("bookPrice"));
                    be.setBookMemberprice(job.getString("memberprice"));
                    be.setBookFileType(job.getString("bookFileType"));
                    be.setBookAuthor(job.getString("bookAuthor"));
                    be.setDownloadPath(job.getString("bookDownLoadPath"));
                    be.setBookCoverPath(job.getString("bookCoverPath"));
                    be.setBookType(job.getString("bookPartType"));
                    // A bookPartType of "1" marks a trial copy; any other value does not.
                    be.setTrial("1".equals(be.getBookType()) ? true : false);
                    be.setLocal(false);
                    // The local path comes from the book id and the extension of the download
                    // path, so this line must run after both setters above, or it would get null
                    // values.
                    be.setBookLocalPath(FileSystem.sharedInstance().getUserBookDownloadPath(be.getBookId(), Util.getExt(be.getDownloadPath())));
                    booklist.add(be);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return booklist;
    }


    /**
     * Copies the login response into the shared UserManager.currentUserInfo and returns true only
     * when every member was read. For an error envelope or empty input it returns false and leaves
     * the current info as it was. A JSONException partway through clears the partly written info
     * with clean().
     */
    public static boolean prepareLogin(String jsonstr) {
        try {
            JSONObject jobj = (JSONObject) checkError(jsonstr);

            if (jobj != null) {
                // Each setter writes straight into the shared object, so a failure after this
                // point has already changed fields; the catch below clears them.
                UserManager.currentUserInfo.setIconUrl(jobj.getString("avatar"));
                UserManager.currentUserInfo.setBalance(jobj.getString("balance"));
                UserManager.currentUserInfo.setAttention(jobj.getString("attention"));
                UserManager.currentUserInfo.setFans(jobj.getString("fans"));
                UserManager.currentUserInfo.setUserId(jobj.getString("userId"));
                UserManager.currentUserInfo.setUserAccount(jobj.getString("loginName"));
                UserManager.currentUserInfo.setUserNick(jobj.getString("userNick"));
                UserManager.currentUserInfo.setNote(jobj.getString("note"));
                UserManager.currentUserInfo.setCollect(jobj.getString("collect"));
                UserManager.currentUserInfo.setReadNum(jobj.getString("readNum"));
                UserManager.currentUserInfo.setBookNum(jobj.getString("bookNum"));
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            UserManager.currentUserInfo.clean();
        }

        return false;
    }

    /**
     * Returns the data member of a success envelope, which may be a JSONObject, a JSONArray or a
     * plain value. It returns null in three cases: null or empty input, result "1" with no data,
     * or any other result. Non-empty text that is not a JSON object, or that has no result member,
     * throws JSONException to the caller.
     */
    public static Object checkError(String jsonstr) throws JSONException {
        Object o = null;
        if (!TextUtils.isEmpty(jsonstr)) {
            JSONObject jsonObject = new JSONObject(jsonstr);
            // result is compared as a string, so a numeric 1 also matches because getString turns
            // it into "1"; "true" does not match.
            if ("1".equals(jsonObject.getString("result"))) {
                if (jsonObject.has("data")) {
                    o = jsonObject.get("data");
                }
            } else {
                if (jsonObject.has("error")) {
                    // jsonObject now points at the nested error object, so the reads below look
                    // inside it.
                    jsonObject = jsonObject.getJSONObject("error");
                    if (jsonObject.has("errorMsg")) {
                        errorMsg = jsonObject.getString("errorMsg");
                    }
                    if (jsonObject.has("errorCode")) {
                        errorCode = jsonObject.getString("errorCode");
                    }
                }
            }
        }

        return o;
    }


    /**
     * Only avatar, introduction, gender, starNum and countNum are optional, and each defaults to
     * null. Every other member is required, and a missing one ends the loop, keeping the entries
     * read so far.
     */
    public static List<PeopleNearModel> parserNearByPersion(String result) {


        List<PeopleNearModel> list = new ArrayList<PeopleNearModel>();
        try {

            JSONArray jar = (JSONArray) checkError(result);
            if (jar != null) {

                for (int i = 0; i < jar.length(); i++) {
                    JSONObject js = jar.getJSONObject(i);

                    String loginName = js.getString("loginName");
                    String userName = js.getString("userName");
                    String iconUrl = null;
                    String intro = null;
                    String sex = null;
                    String star = null;
                    String reply = null;
                    if (js.has("avatar")) {
                        iconUrl = js.getString("avatar");
                    }
                    if (js.has("introduction")) {
                        intro = js.getString("introduction");
                    }
                    if (js.has("gender")) {
                        sex = js.getString("gender");
                    }
                    if (js.has("starNum")) {
                        star = js.getString("starNum");
                    }
                    // countNum is stored as the people count through setPeople.
                    if (js.has("countNum")) {
                        reply = js.getString("countNum");
                    }
                    String grade = js.getString("user_rank");

                    String distance = js.getString("distance");
                    String bookId = js.getString("bookId");
                    String bookName = js.getString("bookName");
                    String bookAuthor = js.getString("bookAuthor");
                    String bookCoverPath = js.getString("bookCoverPath");

                    PeopleNearModel model = new PeopleNearModel();
                    model.setLoginName(loginName);
                    model.setUsetName(userName);
                    model.setIconUrl(iconUrl);
                    model.setDistance(distance);
                    model.setBookId(bookId);
                    model.setBookName(bookName);
                    model.setBookAuthor(bookAuthor);
                    model.setBookCoverPath(bookCoverPath);
                    model.setSign(intro);
                    model.setSex(sex);
                    model.setGrade(grade);
                    model.setStar(star);
                    model.setPeople(reply);

                    list.add(model);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;




    }


    /**
     * Parses the envelope itself instead of using checkError, so errorMsg and errorCode are left
     * unchanged, and a result other than "1" just gives an empty list. data must be present and an
     * array, or getJSONArray throws and the empty list is returned.
     */
    public static List<HaveBuyModel> parseBorrowList(String result) {
        List<HaveBuyModel> list = new ArrayList<HaveBuyModel>();
        try {
            JSONObject jobAll = new JSONObject(result);
            if ("1".equals(jobAll.getString("result"))) {
                JSONArray jobList = jobAll.getJSONArray("data");
                for (int i = 0; i < jobList.length(); i++) {
                    JSONObject js = jobList.getJSONObject(i);
                    String id = js.getString("bookId");
                    String name = js.getString("bookName");
                    String author = js.getString("bookAuthor");
                    String type = js.getString("bookFileType");
                    String status = js.getString("status");
                    String bookCoverPath = js.getString("bookCoverPath");
                    // Both times are cut to their first ten characters by getTimeString.
                    String beginTime = getTimeString(js.getString("beginTime"));
                    String endTime = getTimeString(js.getString("endTime"));
                    String userName = js.getString("userName");
                    // The record id key here is recordID, unlike the recordId read by the other
                    // parsers.
                    String recordId = js.getString("recordID");

                    String bookClass = null;
                    String borrower = null;
                    String borrowerUrl = null;
                    if (js.has("bookClass")) {
                        bookClass = js.getString("bookClass");
                    }

                    // borrower and avatar are optional and stay null when missing; the avatar URL
                    // is stored through setBookAvater.
                    if (js.has("borrower")) {
                        borrower = js.getString("borrower");
                    }

                    if (js.has("avatar")) {
                        borrowerUrl = js.getString("avatar");
                    }

                    HaveBuyModel model = new HaveBuyModel();
                    model.setBookId(id);
                    model.setBookName(name);
                    model.setBookAuthor(author);
                    model.setBookFileType(type);
                    model.setStatus(status);
                    model.setBookCoverPath(bookCoverPath);
                    model.setBeginTime(beginTime);
                    model.setEndTime(endTime);
                    model.setRecordId(recordId);
                    model.setBookClass(bookClass);
                    model.setBookBorrower(borrower);
                    model.setBookAvater(borrowerUrl);
                    model.setBorrowerName(userName);
                    list.add(model);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Keeps at most the first ten characters, so a value in the form "yyyy-MM-dd HH:mm:ss" becomes
     * "yyyy-MM-dd". Null, empty or shorter strings come back unchanged.
     */
    private static String getTimeString(String time) {
        if (!TextUtils.isEmpty(time)) {
            if (time.length() > 10) {
                time = time.substring(0, 10);
            }
        }
        return time;
    }


    /**
     * Reads addTime into the comment time and also fills id and cid, which the other comment
     * parsers leave unset; DeviceOS is the only optional member.
     */
    public static List<CommentEntity> parserAllChipCommtent(String result) {
        List<CommentEntity> commentlist = new ArrayList<CommentEntity>();
        try {
            JSONArray jar = (JSONArray) checkError(result);
            if (jar != null) {
                for (int i = 0; i < jar.length(); i++) {
                    CommentEntity be = new CommentEntity();
                    JSONObject job = jar.getJSONObject(i);
                    be.setId(job.getString("id"));
                    be.setCid(job.getString("cid"));
                    be.setLoginName(job.getString("loginName"));
                    be.setTime(job.getString("addTime"));
                    be.setTitle(job.getString("title"));
                    be.setContent(job.getString("content"));
                    be.setStar(job.getString("star"));
                    if (job.has("DeviceOS")) {
                        be.setDeviceOS(job.getString("DeviceOS"));
                    }
                    be.setAvatar(job.getString("avatar"));
                    be.setUserNick(job.getString("userNick"));
                    commentlist.add(be);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commentlist;
    }

    /**
     * Returns null when result is not "1", or when data is missing or not an object. The model is
     * created before its members are read, so a member missing later returns a partly filled
     * model, not null. Like parseBorrowList, it does not use checkError.
     */
    public static AllChipDetailModel phraseAllChipDetail(String result) {
        AllChipDetailModel model = null;
        try {
            JSONObject jobAll = new JSONObject(result);
            if ("1".equals(jobAll.getString("result"))) {
                JSONObject job = jobAll.getJSONObject("data");
                model = new AllChipDetailModel();
                model.setId(job.getString("id"));
                model.setReleaselibID(job.getString("releaselibID"));
                // Several keys, such as piclinks, usersComment, usersOk and usersshare, keep the
                // response's spelling and differ from the setter names.
                model.setPicLink(job.getString("piclinks"));
                model.setTitle(job.getString("title"));
                model.setStatus(job.getString("status"));
                model.setContentDes(job.getString("contentdes"));
                model.setAddTime(job.getString("addTime"));
                model.setPubTime(job.getString("pubtime"));
                model.setHitCount(job.getString("hitcount"));
                model.setStarTime(job.getString("startime"));
                model.setEndTime(job.getString("endTime"));
                model.setUsers(job.getString("users"));
                model.setUserReal(job.getString("userReal"));
                model.setCommentCount(job.getString("usersComment"));
                model.setOkCount(job.getString("usersOk"));
                model.setShareCount(job.getString("usersshare"));
                model.setShareUrl(job.getString("shareURL"));
                model.setBookAuthor(job.getString("bookAuthor"));
                model.setBookAuthordes(job.getString("bookAuthordes"));
                model.setBookContent(job.getString("bookContent"));
                model.setBookCoverPath(job.getString("bookCoverPath"));
                model.setBookDownLoadPath(job.getString("bookDownLoadPath"));
                model.setBookFileType(job.getString("bookFileType"));
                model.setBookName(job.getString("bookName"));
                model.setCategoryName(job.getString("categoryName"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

}
