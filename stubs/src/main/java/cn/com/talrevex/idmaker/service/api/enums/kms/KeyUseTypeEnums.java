// Stand-in for the id maker's KMS key uses (another service's API, not served by any registry): what a
// rolling key is for; each use has keys of its own.
package cn.com.talrevex.idmaker.service.api.enums.kms;

public enum KeyUseTypeEnums {

    COOKIE
}
