package kd.epm.far.formplugin.common.base;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Persistence contract for dimension members, including shared members under another parent. Each
 * method's comment gives its query or update scope.
 */
public interface IPersistent {
    /**
     * 预处理
     */
    void preInitData();

    /**
     * id查询
     * @param id
     *  @param includeShared 是否包括共享
     * @return DynamicObject
     */
    DynamicObject getById(long id, boolean includeShared);

    /**
     *  判断当前父维度下是否存在同名编码的共享成员
     * @param number 编码
     * @param pardimmemnum 父编码
     * @return bool
     */
    boolean existShareMember(String number, String pardimmemnum);
    
    /**
     *  查询当前父维度下面是否存在同名的下级成员
     * @param number 编码
     * @param pardimmemnum 父编码
     * @return List<DynamicObject>
     */
    List<DynamicObject> getMemberByParent(String number, String pardimmemnum);
    
    /**
     * 查询列表
     * @param number 父编码
     * @return List<DynamicObject>
     */
    List<DynamicObject> listShareMembers(String number);

    /**
     * 查询当前父维度下面是否存在同名的下级成员
     *
     * @param number 编码
     * @param id     id
     * @return Optional<DynamicObject>
     */
    Optional<DynamicObject> getMemberByParent(String number, long id);
    
    /**
     * 查询列表
     * @param index 层次号
     * @return List<DynamicObject>
     */
    List<DynamicObject> listChildMembers(long index);

    /**
     * 查询当前父维度下面是否存在同名的下级成员
     *
     * @param number           编码
     * @param includeSharedDim 是否包含共享
     * @return Optional<DynamicObject>
     */
    Optional<DynamicObject> getNonShareMember(String number, boolean includeSharedDim);

    /**
     * 查询列表
     *
     * @param includeShared 是否包含共享
     * @return Collection<DynamicObject>
     */
    Collection<DynamicObject> listAllMembers(boolean includeShared);

    /**
     * 查询列表
     *
     * @param numbers 编码
     * @return List<DynamicObject>
     */
    List<DynamicObject> batchGetNonShareMember(Collection<String> numbers);

    /**
     * 查询列表
     *
     * @param predicate 查询过滤
     * @return List<DynamicObject>
     */
    @Deprecated
    List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> predicate);

    /**
     * 查询列表
     *
     * @param pmids id集合
     * @return List<DynamicObject>
     */
    @Deprecated
    List<DynamicObject> batchGetMembers(Collection<Long> pmids);

    /**
     * 查询列表
     *
     * @return Set<String>
     */
    Set<String> listAllNonShareMemberNumbers();

    /**
     * 查询最大层次号
     *
     * @param parentId 上级层次号
     * @return maxSeq
     */
    int getParentMaxSequence(long parentId);

    /**
     * 保存，带父维度与权限
     *
     * @param persistMembers 保存数据
     */
    void batchSave(List<PersistEntry> persistMembers);

    /**
     * 保存数据
     *
     * @param members 保存数据
     */
    void batchSaveOrUpdate(List<DynamicObject> members);

    /**
     * 修改属性
     *
     * @param  pmids 成员id
     */
    @Deprecated
    void updateParentIsLeafProp(Set<Long> pmids);

    /**
     * 修改属性
     *
     * @param pmids         成员id
     * @param propertyName  属性
     * @param propertyValue 属性值
     */
    void batchUpdateMemberProp(Set<Long> pmids, String propertyName,
                               Object propertyValue);

    /**
     * 删除数据
     *
     * @param deleteIds 删除数据id
     */
    void deleteByIds(List<Long> deleteIds);
}
