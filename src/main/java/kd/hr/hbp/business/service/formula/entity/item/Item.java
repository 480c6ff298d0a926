/*
 * Base class for formula items, holding a category code, id, name and unique code. Subclasses fix
 * the category through the four-argument constructor, for example DG or RS. checkCodeValidate lets
 * subclasses enforce the allowed character set on unique codes.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * 公式项基类：分类、id、名称与唯一编码
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 6514981523622183405L;

    /**
     * 唯一编码只支持 $、_、英文和数字
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("[$_A-Za-z0-9]*");

    /*项分类*/
    protected String itemCategory;

    /*id*/
    protected String id;

    /*名称*/
    protected String name;

    /*唯一编码*/
    protected String uniqueCode;

    /**
     * The no-argument constructor leaves every field null, so the values must come from the
     * setters.
     */
    public Item() {
    }

    public Item(String itemCategory, String id, String name, String uniqueCode) {
        this.itemCategory = itemCategory;
        this.id = id;
        this.name = name;
        this.uniqueCode = uniqueCode;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    /**
     * 校验唯一编码：null 视为未设置，合规；其他须只含 $、_、英文和数字
     */
    protected boolean checkCodeValidate(String uniqueCode) {
        // matches() requires the whole string to consist of the allowed characters. For example,
        // "a_1$" passes, while "a-1" fails because of the hyphen.
        return uniqueCode == null || CODE_PATTERN.matcher(uniqueCode).matches();
    }
}
