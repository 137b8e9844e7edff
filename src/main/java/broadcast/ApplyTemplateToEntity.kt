package broadcast

class ApplyTemplateToEntity(private val mDeltaOffset: Int,
                              private val mStartIndex: Int) : CaptionEntity.Mapper<CaptionEntity> {

    /**
     * An entity starting after mStartIndex shifts by mDeltaOffset; one starting exactly there
     * grows by it instead.
     */
    override fun map(offset: Int,
                              length: Int,
                              type: String,
                              textLink: String): CaptionEntity =
        CaptionEntity(
            if(mStartIndex < offset) mDeltaOffset + offset else offset,
            if(mStartIndex == offset) length + mDeltaOffset else length,
            type,
            textLink)
}
