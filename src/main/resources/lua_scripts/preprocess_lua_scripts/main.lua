-- Preprocess rules. The host asks preprocess_native_params and active_region_color_rules for the
-- session's settings and main once a frame for the plan: which part of the frame the card
-- detector sees.

function preprocess_native_params(input)
  return { stable_min_support_ratio = 0.4 }
end

-- No colour rules of its own: the host's default evidence rules stay in force.
function active_region_color_rules(input)
  return {
    keyword_direct = { matched = false },
    evidence = { enabled = true, include_defaults = true },
  }
end

-- Active regions covering up to this share of the frame are packed onto one detector canvas;
-- beyond it the whole frame is sent.
local PACKED_MAX_AREA_SHARE = 0.5

function main(input)
  local frame_area = (tonumber(input.frame_width) or 0) * (tonumber(input.frame_height) or 0)
  local plan_type = "packed"
  if (tonumber(input.region_count) or 0) == 0 then
    plan_type = "no_active"
  elseif (tonumber(input.sum_region_area) or 0) > frame_area * PACKED_MAX_AREA_SHARE then
    plan_type = "full_frame"
  end
  return { plan_type = plan_type, preprocess_fps = 15, target_size = 640 }
end
